package au.com.caltezo.ifob_control;

import android.content.Context;

import p3.b_2;

import q3.d_2;

import app.sitedata.DaoSession;

/**
 * Master of DAO (schema version 15): knows all DAOs.
 */
public class DaoMaster extends b_2 {
    /**
     * Passed to both the base class and the open helper. A change here is what makes an existing
     * database go through upgrade.
     */
    public static final int SCHEMA_VERSION = 15;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        AreaDao.createTable(db, ifNotExists);
        DoorDao.createTable(db, ifNotExists);
        KeypadDao.createTable(db, ifNotExists);
        LogRecordDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        OutputDao.createTable(db, ifNotExists);
        ShortcutDao.createTable(db, ifNotExists);
        SiteDao.createTable(db, ifNotExists);
        SiteNotificationDao.createTable(db, ifNotExists);
        TroubleDao.createTable(db, ifNotExists);
        ZoneDao.createTable(db, ifNotExists);
    }

    /**
     * Registers each DAO class with the base so sessions can create them. The list should match
     * the tables made in createAllTables.
     */
    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        a(AreaDao.class);
        a(DoorDao.class);
        a(KeypadDao.class);
        a(LogRecordDao.class);
        a(MessageDao.class);
        a(OutputDao.class);
        a(ShortcutDao.class);
        a(SiteDao.class);
        a(SiteNotificationDao.class);
        a(TroubleDao.class);
        a(ZoneDao.class);
    }

    /**
     * Each call returns a new session using the d_2.Session scope.
     */
    public DaoSession newSession() {
        return new DaoSession(a, d_2.Session, b);
    }

    /**
     * Opens the named database at SCHEMA_VERSION. The class is abstract, so a subclass must be
     * made to use it.
     */
    public static abstract class DevOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }
    }
}
