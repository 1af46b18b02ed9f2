/*
 * Reads and writes door rows through the greenDAO door DAO that the application object holds. Each
 * public method fetches the DAO again from the context. If there is no session, lookups return
 * null, lists return empty and writes do nothing, without raising an error. The three list methods
 * share one selection rule and differ only in sort order.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.Door

//=====================================================================================================
// Static class for access to the door parameters.
//=====================================================================================================
class DoorAccess {
    companion object {
        /**
         * The application context must be the IfobControl application or the cast throws. A null
         * daoSession gives a null DAO, which every caller passes on through safe calls.
         */
        private fun getDoorDao(context: Context): DoorDao? {
            return (context.applicationContext as IfobControl).daoSession?.doorDao
        }

        /**
         * This is a primary-key load, so the door is found whatever site it belongs to.
         */
        private fun loadDoor(context: Context, id: Long): Door? {
            return this.getDoorDao(context)?.load(id)

        }

        /**
         * Loads the door by primary key, then hands a door it finds to delete.
         */
        fun deleteDoorById(context: Context, id: Long) {
            // An ID with no row loads null, which greenDAO cannot delete: nothing is deleted then.
            this.loadDoor(context, id)?.let { this.getDoorDao(context)?.delete(it) }
        }

        // Door numbers are 1-based, stored door IDs are 0-based
        fun findDoorByNumber(context: Context, number: Int, siteId: Long): Door? {
            // Example: number 3 with site 7 matches the row with DoorID 2 in site 7.
            val query = this.getDoorDao(context)?.queryBuilder()
                    ?.where(DoorDao.Properties.DoorID.eq(number -1),
                            DoorDao.Properties.SiteID.eq(siteId))?.list()
            // A null DAO and an empty result both count as zero rows and give null. With several
            // matches the first row is taken, and no order is set.
            return if ((query?.size ?: 0) > 0) query?.get(0) else null
        }

        /**
         * Both the primary key and the site must match, so a door whose Id exists under another
         * site is reported as not found.
         */
        fun findDoorById(context: Context, id: Long, siteId: Long): Door? {
            val query = this.getDoorDao(context)?.queryBuilder()
                    ?.where(DoorDao.Properties.Id.eq(id),
                            DoorDao.Properties.SiteID.eq(siteId))?.list()
            return if ((query?.size ?: 0) > 0) query?.get(0) else null
        }

        // Page -1 lists all doors of the site that are in use
        fun listDoorsForPage(context: Context, page: Int, siteId: Long): List<Door> {
            // Any page other than -1 filters only by PageNum and site, so it also returns NOT_USED
            // doors. Rows come in primary-key order.
            val query = if (page == -1) {
                    this.getDoorDao(context)?.queryBuilder()
                            ?.where(DoorDao.Properties.SiteID.eq(siteId), DoorDao.Properties.DoorState.notEq(
                                    DoorState.NOT_USED.code))
                            ?.orderAsc(DoorDao.Properties.Id)?.build()?.forCurrentThread()
            } else {
                this.getDoorDao(context)?.queryBuilder()
                        ?.where(DoorDao.Properties.SiteID.eq(siteId), DoorDao.Properties.PageNum.eq(page))
                        ?.orderAsc(DoorDao.Properties.Id)?.build()?.forCurrentThread()

            }

            return query?.list() ?: emptyList()
        }

        /**
         * Uses the same selection as listDoorsForPage but orders alphabetically by DoorName.
         */
        fun listDoorsSortedByName(context: Context, page: Int, siteId: Long): List<Door> {
            val query = if (page == -1) {
                this.getDoorDao(context)?.queryBuilder()
                        ?.where(DoorDao.Properties.SiteID.eq(siteId), DoorDao.Properties.DoorState.notEq(
                                DoorState.NOT_USED.code))
                        ?.orderAsc(DoorDao.Properties.DoorName)?.build()?.forCurrentThread()
            } else {
                this.getDoorDao(context)?.queryBuilder()
                        ?.where(DoorDao.Properties.SiteID.eq(siteId),
                                DoorDao.Properties.PageNum.eq(page))
                        ?.orderAsc(DoorDao.Properties.DoorName)?.build()?.forCurrentThread()
            }

            return query?.list() ?: emptyList()
        }

        /**
         * Orders by DoorState code descending, then ForcedOpen, then OpenTooLong, both also
         * descending. OpenTooLong only breaks ties left among doors with equal state and equal
         * ForcedOpen.
         */
        fun listDoorsByStateAndFlags(context: Context, page: Int, siteId: Long): List<Door> {
            val query = if (page == -1) {
                this.getDoorDao(context)?.queryBuilder()
                        ?.where(DoorDao.Properties.SiteID.eq(siteId), DoorDao.Properties.DoorState.notEq(
                                DoorState.NOT_USED.code))
                        ?.orderDesc(DoorDao.Properties.DoorState)
                        ?.orderDesc(DoorDao.Properties.ForcedOpen)
                        ?.orderDesc(DoorDao.Properties.OpenTooLong)
                        ?.build()?.forCurrentThread()
            } else {
                this.getDoorDao(context)?.queryBuilder()
                        ?.where(DoorDao.Properties.SiteID.eq(siteId),
                                DoorDao.Properties.PageNum.eq(page))
                        ?.orderDesc(DoorDao.Properties.DoorState)
                        ?.orderDesc(DoorDao.Properties.ForcedOpen)
                        ?.orderDesc(DoorDao.Properties.OpenTooLong)
                        ?.build()?.forCurrentThread()
            }

            return query?.list() ?: emptyList()
        }

        /**
         * insertOrReplace writes the whole entity under its primary key, so every field of door
         * replaces the stored row.
         */
        fun updateDoor(context: Context, door: Door) {
            this.getDoorDao(context)?.insertOrReplace(door)
        }
    }
}
