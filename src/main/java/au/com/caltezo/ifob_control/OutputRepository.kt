/*
 * Provides static helpers over the database access object for site outputs. It offers single
 * lookups by row id, by row id within a site, or by output number within a site, plus site
 * listings sorted by id, name or state. It also offers insert-or-replace and delete. Each call
 * fetches the access object from the application's session and returns null, an empty list or
 * nothing when no session exists.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Output

class OutputRepository {
    companion object {
        /**
         * Casts the application context to IfobControl, so any other application class throws; a
         * missing session yields null, which callers treat as no data.
         */
        private fun getOutputDao(context: Context): OutputDao? {
            val daoSession = (context.applicationContext as IfobControl).getDaoSession()
            return daoSession?.getOutputDao()
        }

        fun deleteOutput(context: Context, id: Long) {
            val dao = getOutputDao(context) ?: return
            val outputToDelete = getOutput(context, id)
            dao.delete(outputToDelete)
        }

        fun findOutputByOutputId(context: Context, outputId: Int, siteId: Long): Output? {
            val dao = getOutputDao(context) ?: return null
            // Stored OutputID values are one below the number passed in, so outputId 5 matches a
            // row with OutputID 4; the site must match as well.
            val output = dao.queryBuilder()
                    .where(OutputDao.Properties.OutputID.eq(outputId - 1),
                            OutputDao.Properties.SiteID.eq(siteId))
                    .list()
            // When several rows share the number and site, the first one returned is used; the
            // query sets no order, so which row that is isn't fixed here.
            return if (output.size > 0) output[0] else null
        }

        fun getOutput(context: Context, id: Long): Output? {
            val dao = getOutputDao(context) ?: return null
            return dao.load(id)
        }

        fun findOutputByIdAndSite(context: Context, id: Long, siteId: Long): Output? {
            val dao = getOutputDao(context) ?: return null
            // Returns the row only if it belongs to the given site, so an id from another site
            // gives null.
            val output = dao.queryBuilder()
                    .where(OutputDao.Properties.Id.eq(id), OutputDao.Properties.SiteID.eq(siteId))
                    .list()
            return if (output.size > 0) output[0] else null
        }

        fun listOutputsByPage(context: Context, page: Int, siteId: Long): List<Output> {
            val dao = getOutputDao(context) ?: return emptyList()
            // Any other value, including 0, is matched exactly against PageNum; -1 instead returns
            // every output of the site whose InUse is not false, whatever its page.
            return if (page == -1) { // -1 selects by InUse instead of by page
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.InUse.notEq(false))
                        .orderAsc(OutputDao.Properties.Id)
                        .build()
                        .forCurrentThread()
                        .list()
            }
            else {
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.PageNum.eq(page))
                        .orderAsc(OutputDao.Properties.Id)
                        .build()
                        .forCurrentThread()
                        .list()
            }
        }

        fun listOutputsByName(context: Context, page: Int, siteId: Long): List<Output> {
            val dao = getOutputDao(context) ?: return emptyList()
            // Same page rule as listOutputsByPage, but sorted alphabetically by OutputName,
            // ascending.
            return if (page == -1) { // -1 selects by InUse instead of by page
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.InUse.notEq(false))
                        .orderAsc(OutputDao.Properties.OutputName)
                        .build()
                        .forCurrentThread()
                        .list()
            }
            else {
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.PageNum.eq(page))
                        .orderAsc(OutputDao.Properties.OutputName)
                        .build()
                        .forCurrentThread()
                        .list()
            }
        }

        fun listOutputsByState(context: Context, page: Int, siteId: Long): List<Output> {
            val dao = getOutputDao(context) ?: return emptyList()
            // Same page rule, sorted by OutputState descending so higher state values come first;
            // rows with equal state have no order set here.
            return if (page == -1) { // -1 selects by InUse instead of by page
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.InUse.notEq(false))
                        .orderDesc(OutputDao.Properties.OutputState)
                        .build()
                        .forCurrentThread()
                        .list()
            }
            else {
                dao.queryBuilder()
                        .where(OutputDao.Properties.SiteID.eq(siteId),
                                OutputDao.Properties.PageNum.eq(page))
                        .orderDesc(OutputDao.Properties.OutputState)
                        .build()
                        .forCurrentThread()
                        .list()
            }
        }

        fun updateOutput(context: Context, output: Output) {
            val dao = getOutputDao(context) ?: return
            // Inserts when the entity's key is new and overwrites the whole row when it exists, so
            // every field of the passed object is written.
            dao.insertOrReplace(output)
        }
    }
}
