package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Trouble

/**
 * Provides a set of functions to manage the _Trouble_ entities and the data repository they represent.
 *
 * @see au.com.caltezo.ifob_control.IfobControl
 * @see au.com.caltezo.ifob_control.TroubleDao
 */
class TroubleService
{
    companion object
    {
        /**
         * Obtain the TroubleDao object from the application's DAO session.
         * @param context the context within which this service is operating.
         * @return the TroubleDao object if available, otherwise null.
         */
        private fun getTroubleDao(context: Context): TroubleDao?
        {
            // The cast throws if the application class is not IfobControl. With no DAO session,
            // every function here returns null or an empty list, or does nothing.
            val ifobControl = context.applicationContext as IfobControl
            val daoSession = ifobControl.getDaoSession()
            return daoSession?.troubleDao }

        /**
         * Get a trouble record with a specified internal entity key value.
         * This is used to retrieve an existing trouble record that has been previously saved to the repository.
         * @param context the context within which this service is operating.
         * @param id the trouble identifier.
         * @return the matching trouble record if found, otherwise null.
         * @see app.sitedata.Trouble
         */
        private fun getTrouble(context: Context, id: Long): Trouble?
        {
            val troubleDao = getTroubleDao(context)
            // Null when no record has this key or the DAO is unavailable.
            return troubleDao?.load(id) }

        /**
         * Delete any trouble record with specified key.
         * @param context the context within which this service is operating.
         * @param id the trouble record identifier.
         * @see app.sitedata.Trouble
         */
        fun deleteTrouble(context: Context, id: Long)
        {
            val troubleDao = getTroubleDao(context)
            // Nothing is deleted when no trouble record has that key.
            troubleDao?.delete(getTrouble(context, id) ?: return)
        }

        /**
         * Delete all trouble records.
         * @param context the context within which this service is operating.
         * @see app.sitedata.Trouble
         */
        fun clearTroubles(context: Context)
        {
            val troubleDao = getTroubleDao(context)
            // Does nothing when the DAO is unavailable.
            troubleDao?.deleteAll()
        }

        /**
         * Get all trouble records for the supplied site id.
         * @param context the context within which this service is operating.
         * @param siteId the site identifier.
         * @return the list of all the trouble records for that site, if found, otherwise an empty list.
         * @see app.sitedata.Trouble
         */
        fun getTroublesForSite(context: Context, siteId: Long): List<Trouble>
        {
            val troubleDao = getTroubleDao(context)
            // Only troubles of the given site are included. Returns an empty list, never null, if
            // any step yields null.
            return troubleDao?.queryBuilder()?.where(TroubleDao.Properties.SiteID.eq(siteId))?.orderDesc(TroubleDao.Properties.TroubleDevice)?.build()?.forCurrentThread()?.list() ?: emptyList()
        }

        /**
         * Save a trouble record.
         * @param context the context within which this service is operating.
         * @param trouble a trouble record to save.
         * @see app.sitedata.Trouble
         */
        fun saveTrouble(context: Context, trouble: Trouble)
        {
            val troubleDao = getTroubleDao(context)
            // Does nothing when the DAO is unavailable.
            troubleDao?.insertOrReplace(trouble)
        }
    }
}
