package au.com.caltezo.ifob_control;

import android.content.Context;

import java.util.List;

import app.sitedata.IdPair;

/**
 * Every method fetches the DAO again. The application context must be an IfobControl.
 */
class SiteNotificationHelper {
    public static void clearAll(Context context) {
        getDao(context).deleteAll();
    }

    /**
     * Returns the mainNotificationID of the first entry stored for the site, or 0 when there are
     * none.
     */
    public static int getFirstNotificationValue(Context context, long siteId) {
        int value;
        List<IdPair> entries = getDao(context).queryBuilder().where(SiteNotificationDao.Properties.SiteID.eq(siteId)).list();
        if (entries.size() > 0) {
            IdPair notificationSetting = entries.get(0);
            value = notificationSetting.getMainNotificationID();
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * Returns the number of stored entries for the site, not a sum of their mainNotificationIDs.
     */
    public static int countBySite(Context context, long siteId) {
        return getDao(context).queryBuilder().where(SiteNotificationDao.Properties.SiteID.eq(siteId)).list().size();
    }

    public static List<IdPair> listBySite(Context context, long siteId) {
        return getDao(context).queryBuilder().where(SiteNotificationDao.Properties.SiteID.eq(siteId)).list();
    }

    /**
     * Returns the DAO for site notifications.
     */
    private static SiteNotificationDao getDao(Context context) {
        // Throws ClassCastException if the application class is not IfobControl.
        return ((IfobControl) context.getApplicationContext()).getDaoSession().getSiteNotificationDao();
    }

    public static void saveNotification(Context context, IdPair notification) {
        getDao(context).insertOrReplace(notification);
    }
}
