/*
 * Looks up, lists and stores zone rows of a site through the greenDAO zone DAO held by the
 * application object. Each call fetches the DAO again from the context. When no session exists,
 * lookups return null, lists return empty and writes do nothing. The four list methods share one
 * selection rule. Page -1 takes every zone of the site whose Status is neither NOT_USED nor
 * NOT_INSTALLED, while any other page takes the zones with that PageNum whatever their Status. The
 * methods differ only in sort order.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Zone

//=====================================================================================================
// Static class used to enable access to the Zone Entity
//=====================================================================================================
class ZoneAccess {
    companion object {
        /**
         * The cast requires the application context to be IfobControl; any other application class
         * makes it throw ClassCastException.
         */
        private fun getZoneDao(context: Context): ZoneDao? {
            return (context.applicationContext as IfobControl).daoSession?.zoneDao
        }

        /**
         * This is a primary-key load, so the site is not checked here.
         */
        private fun loadZone(context: Context, id: Long): Zone? {
            return this.getZoneDao(context)?.load(id)
        }

        fun deleteZoneById(context: Context, id: Long) {
            // An ID with no row loads null, which greenDAO cannot delete: nothing is deleted then.
            this.loadZone(context, id)?.let { this.getZoneDao(context)?.delete(it) }
        }

        /**
         * Matches the ZoneID column, not the primary key, together with the site. So zone 5 of
         * site 1 and zone 5 of site 2 are told apart.
         */
        fun findZoneBySiteAndZoneId(context: Context, zoneId: Long, siteId: Long): Zone? {
            val query = this.getZoneDao(context)?.queryBuilder()
                    ?.where(ZoneDao.Properties.ZoneID.eq(zoneId),
                            ZoneDao.Properties.SiteID.eq(siteId))
            ?.build()?.forCurrentThread()?.list()
            // A missing DAO and no matching rows both give null. With several matches the first
            // returned row wins, since no order is set.
            return if ((query?.size ?: 0) > 0) {
                query?.get(0)
            } else {
                null
            }
        }

        // Page -1 lists all zones of the site that are in use and installed
        fun listZonesForPage(context: Context, page: Int, siteId: Long): List<Zone> {
            // The two notEq conditions are joined with AND, so a zone in either excluded state is
            // dropped. Results are grouped by AreaID and run by ZoneID within each area.
            val query = if (page == -1) {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_USED.code), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_INSTALLED.code))
                        ?.orderAsc(ZoneDao.Properties.AreaID)
                    ?.orderAsc(ZoneDao.Properties.ZoneID)
                    ?.build()?.forCurrentThread()
            } else {
                // The paged selection does not filter on Status, so not-used and not-installed
                // zones on that page are included.
                this.getZoneDao(context)?.queryBuilder()
                    ?.where(ZoneDao.Properties.SiteID.eq(siteId),
                            ZoneDao.Properties.PageNum.eq(page))
                        ?.orderAsc(ZoneDao.Properties.AreaID)
                    ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            }

            // forCurrentThread returns a query instance for the calling thread, and it is listed
            // straight away on that same thread.
            return query?.list() ?: emptyList()
        }

        /**
         * Puts bypassed zones first (Bypassed descending), then orders by ZoneID ascending, using
         * the same selection as listZonesForPage.
         */
        fun listBypassedZonesForPage(context: Context, page: Int, siteId: Long): List<Zone> {
            val query = if (page == -1) {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_USED.code), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_INSTALLED.code))
                        ?.orderDesc(ZoneDao.Properties.Bypassed)
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            } else {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId),
                                ZoneDao.Properties.PageNum.eq(page))
                        ?.orderDesc(ZoneDao.Properties.Bypassed)
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            }

            return query?.list() ?: emptyList()
        }

        /**
         * Orders by Status code descending, then AlarmMemory descending, then ZoneID ascending.
         * Example: two zones with equal Status are split by AlarmMemory, and only when that also
         * ties does the lower ZoneID come first.
         */
        fun listZonesByAlarmMemory(context: Context, page: Int, siteId: Long): List<Zone> {
            val query = if (page == -1) {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_USED.code), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_INSTALLED.code))
                        ?.orderDesc(ZoneDao.Properties.Status)
                        ?.orderDesc(ZoneDao.Properties.AlarmMemory)
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            } else {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId),
                                ZoneDao.Properties.PageNum.eq(page))
                        ?.orderDesc(ZoneDao.Properties.Status)
                        ?.orderDesc(ZoneDao.Properties.AlarmMemory)
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            }

            return query?.list() ?: emptyList()
        }

        /**
         * Uses the same selection as listZonesForPage but orders only by ZoneID ascending, so
         * zones from different areas interleave.
         */
        fun listZonesSortedById(context: Context, page: Int, siteId: Long): List<Zone> {
            val query = if (page == -1) {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_USED.code), ZoneDao.Properties.Status.notEq(
                                DeviceState.NOT_INSTALLED.code))
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            } else {
                this.getZoneDao(context)?.queryBuilder()
                        ?.where(ZoneDao.Properties.SiteID.eq(siteId),
                                ZoneDao.Properties.PageNum.eq(page))
                        ?.orderAsc(ZoneDao.Properties.ZoneID)
                        ?.build()?.forCurrentThread()
            }

            return query?.list() ?: emptyList()
        }

        /**
         * Writes the fields of zone to the row with the same primary key, or stores a new row
         * when the zone has no key yet or its row is gone.
         */
        fun updateZone(context: Context, zone: Zone) {
            // Without a DAO session the zone is not saved and no error is raised.
            this.getZoneDao(context)?.insertOrReplace(zone)
        }
    }
}
