/*
 * Provides static helpers over the site DAO from the application's daoSession: listing, counting,
 * lookup by id or by serial number and device index (optionally with site name), saving, deleting
 * and renumbering panel indexes. Each helper fetches the DAO afresh, and when none is available,
 * lists come back empty, counts are zero, lookups return null and writes are skipped.
 */
package au.com.caltezo.ifob_control

import android.content.Context
import app.sitedata.SyncEntry as Site

/**
 * SiteRepository
 *
 * Access to the sites stored through [SiteDao].
 */
class SiteRepository {
    companion object {

        private fun getSiteDao(context: Context): SiteDao? {
            return (context.applicationContext as IfobControl).daoSession?.siteDao
        }

        fun loadAllSites(context: Context): List<Site> {
            return getSiteDao(context)?.loadAll() ?: listOf()
        }

        fun getSitesOrderedByPanel(context: Context): List<Site> {
            return getSiteDao(context)
                ?.queryBuilder()
                ?.orderAsc(SiteDao.Properties.PanelIndex)
                ?.list()
                ?: listOf()
        }

        fun countSites(context: Context): Long {
            return getSiteDao(context)?.count() ?: 0
        }

        fun getSite(context: Context, id: Long): Site? {
            return getSiteDao(context)?.load(id)
        }

        /**
         * Serial number and device index are compared as the given strings, so "00123" and "123"
         * are different serials; the first matching row is returned, or null if none match.
         */
        fun findSiteBySerialAndDevice(context: Context,
                                      serialNumber: String,
                                      deviceIndex: String): Site? {
            return getSiteDao(context)?.queryBuilder()
                ?.where(
                    SiteDao.Properties.SerialNumber.eq(serialNumber),
                    SiteDao.Properties.DeviceIndex.eq(deviceIndex)
                )?.list()?.firstOrNull()
        }

        fun findSiteBySerialDeviceName(context: Context,
                                       serialNumber: String,
                                       deviceIndex: String,
                                       siteName: String): Site? {
            return getSiteDao(context)?.queryBuilder()
                ?.where(
                    SiteDao.Properties.SerialNumber.eq(serialNumber),
                    SiteDao.Properties.DeviceIndex.eq(deviceIndex),
                    SiteDao.Properties.SiteName.eq(siteName)
                )?.list()?.firstOrNull()
        }

        fun saveSite(context: Context, site: Site) {
            getSiteDao(context)?.insertOrReplace(site)
        }

        fun deleteSite(context: Context, siteId: Long) {
            val dao = getSiteDao(context) ?: return
            val site = getSite(context, siteId)
            dao.delete(site)
        }

        /**
         * Renumbers all persisted sites by their panel-index order, saving any that
         * have changed.
         */
        fun renumberSites(context: Context) {
            // Example: stored indexes 2, 5 and 9 become 0, 1 and 2 and all three are saved; with
            // 0, 1 and 3, only the third is saved, as 2.
            val siteList = getSitesOrderedByPanel(context)
            var idx = 0
            for (s in siteList) {
                // A site with no panel index is always given the next position and saved.
                if (s.panelIndex == null || s.panelIndex != idx) {
                    s.setPanelIndex(idx)
                    saveSite(context, s)
                }
                idx++
            }
        }
    }
}
