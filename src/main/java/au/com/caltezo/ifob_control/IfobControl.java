/*
 * Sets up the app's shared state when the process starts. It opens the writable site database
 * through SiteDatabaseHelper, builds the DaoSession that getDaoSession returns, and listens for
 * the local broadcast that clears notifications. The push token lives both in deviceToken and in
 * private preferences. storeToken writes both and sends a handshake, resetState clears only the
 * field, and refreshState reloads the field from preferences.
 */
package au.com.caltezo.ifob_control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sitedata.DaoSession;

/**
 * The application. It opens the site database once, when the process starts, and hands out the
 * one DaoSession that every repository uses. It also keeps the push token of this device, which
 * the push service knows the device by.
 */
public class IfobControl extends Application {

    private static final String PREFERENCES = "ifob_control";
    private static final String TOKEN = "device_token";

    /**
     * Built in onCreate, which Android runs before any activity or service of the app, so callers
     * always see it set.
     */
    private DaoSession daoSession;
    private String deviceToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // SiteDatabaseHelper creates the tables on first open and runs its migrations on upgrade.
        SiteDatabaseHelper helper = new SiteDatabaseHelper(this, "sites-db");
        // getWritableDb opens the database file, creating or upgrading it as needed, on the main
        // thread during startup.
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        // SitesHome.onStart cancels every notification and sends this; the stored records that
        // the notifications counted go with them.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SiteNotificationHelper.clearAll(IfobControl.this);
            }
        }, new IntentFilter("resetNotificationsReceived"));
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Keeps a new push token and sends it to the push service's production servers.
     */
    public void storeToken(String token) {
        deviceToken = token;
        // The field is set first, so getDeviceToken returns the new token at once, while apply
        // writes the preference in the background.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(TOKEN, token).apply();
        // 3 is both production servers, AU and EU
        new SiteRefresher().sendHandshake(token, this, 3);
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void resetState() {
        // Only the field is cleared. The stored token stays, so refreshState brings it back.
        deviceToken = null;
    }

    /** Reads the token that storeToken kept. */
    public void refreshState() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Null when storeToken has never run.
        deviceToken = preferences.getString(TOKEN, null);
    }
}
