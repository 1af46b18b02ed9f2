/*
 * Holds the greenDAO schema for eleven entity DAOs. The constructor registers each DAO class
 * against one database. Every session it creates shares the resulting configuration map.
 * createAllTables and dropAllTables are static helpers that need no instance: they run the same
 * eleven DAOs' table statements, and the flag decides whether each statement tolerates a table
 * that already exists or is missing. DevOpenHelper ties an open helper to the same schema version
 * as the master.
 */
package au.com.caltezo.ifob_control;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import app.sitedata.DaoSession;

/**
 * Master of DAO (schema version 15): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the superclass and to DevOpenHelper, so the master and the open helper agree
     * on one version number.
     */
    public static final int SCHEMA_VERSION = 15;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true each table is created only if absent, so running this against a
        // database that already has some tables does not fail.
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

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Runs in the same order as creation; with ifExists false, a DROP on a table that is not
        // there makes the statement fail.
        AreaDao.dropTable(db, ifExists);
        DoorDao.dropTable(db, ifExists);
        KeypadDao.dropTable(db, ifExists);
        LogRecordDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        OutputDao.dropTable(db, ifExists);
        ShortcutDao.dropTable(db, ifExists);
        SiteDao.dropTable(db, ifExists);
        SiteNotificationDao.dropTable(db, ifExists);
        TroubleDao.dropTable(db, ifExists);
        ZoneDao.dropTable(db, ifExists);
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets its own entry in daoConfigMap, which the newSession methods
        // pass to every DaoSession; a DAO class not registered here has no entry there.
        registerDaoClass(AreaDao.class);
        registerDaoClass(DoorDao.class);
        registerDaoClass(KeypadDao.class);
        registerDaoClass(LogRecordDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(OutputDao.class);
        registerDaoClass(ShortcutDao.class);
        registerDaoClass(SiteDao.class);
        registerDaoClass(SiteNotificationDao.class);
        registerDaoClass(TroubleDao.class);
        registerDaoClass(ZoneDao.class);
    }

    /**
     * Each call returns a new session using the IdentityScopeType.Session scope.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Same as newSession() but lets the caller pick the identity scope, for example
     * IdentityScopeType.None to turn off entity caching.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Declared abstract, so it can only be used through a subclass; its constructor only fixes the
     * helper's version to SCHEMA_VERSION.
     */
    public static abstract class DevOpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }
    }
}
