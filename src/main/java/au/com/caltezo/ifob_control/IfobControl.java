package au.com.caltezo.ifob_control;

import android.app.Application;

import app.sitedata.DaoSession;

/**
 * The application. It opens the site database once, when the process starts, and hands out the
 * one DaoSession that every repository uses.
 */
public class IfobControl extends Application {

    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // SiteDatabaseHelper creates the tables on first open and runs its migrations on upgrade.
        SiteDatabaseHelper helper = new SiteDatabaseHelper(this, "sites-db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
