/*
 * Wraps the Area DAO reached through the application's daoSession in static helpers that load,
 * query, save and delete Area rows. Each helper fetches the DAO afresh and does nothing, or
 * returns null, when the session or DAO is missing.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Area

/**
 * AreaRepository
 *
 * Access to the [Area] entities stored through [AreaDao].
 */
class AreaRepository {
    companion object {

        private fun getAreaDao(context: Context): AreaDao? {
            return (context.applicationContext as IfobControl).daoSession?.areaDao
        }

        fun getArea(context: Context, id: Long): Area? {
            return getAreaDao(context)?.load(id)
        }

        /**
         * Both AreaID and SiteID must match; of several matching rows only the first listed is
         * returned, and null if none match.
         */
        fun findArea(context: Context, areaId: Long, siteId: Long): Area? {
            return getAreaDao(context)?.queryBuilder()
                ?.where(
                    AreaDao.Properties.AreaID.eq(areaId),
                    AreaDao.Properties.SiteID.eq(siteId)
                )?.list()?.firstOrNull()
        }

        fun saveArea(context: Context, area: Area) {
            getAreaDao(context)?.insertOrReplace(area)
        }

        fun deleteArea(context: Context, id: Long) {
            val dao = getAreaDao(context) ?: return
            dao.delete(getArea(context, id))
        }
    }
}
