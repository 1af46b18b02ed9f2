/*
 * Builds one greenDAO session over a Database with eleven DAOs. For each DAO the constructor
 * copies that DAO's config from the shared map, sets up an identity scope on the copy, builds the
 * DAO from the copy and this session, and registers the DAO under an entity class. These phases
 * run in that order: every config is ready before any DAO is made, and every DAO exists before
 * registration. The fields never change after construction, and callers reach each DAO through its
 * getter.
 */
package app.sitedata;

import au.com.caltezo.ifob_control.AreaDao;
import au.com.caltezo.ifob_control.DoorDao;
import au.com.caltezo.ifob_control.KeypadDao;
import au.com.caltezo.ifob_control.LogRecordDao;
import au.com.caltezo.ifob_control.MessageDao;
import au.com.caltezo.ifob_control.OutputDao;
import au.com.caltezo.ifob_control.ShortcutDao;
import au.com.caltezo.ifob_control.SiteDao;
import au.com.caltezo.ifob_control.SiteNotificationDao;
import au.com.caltezo.ifob_control.TroubleDao;
import au.com.caltezo.ifob_control.ZoneDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * One config copy per DAO, owned by this session. The identity scope is set up on the copy,
     * not on the config object held in the map passed in.
     */
    private final DaoConfig areaDaoConfig;
    private final DaoConfig doorDaoConfig;
    private final DaoConfig keypadDaoConfig;
    private final DaoConfig logRecordDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig outputDaoConfig;
    private final DaoConfig shortcutDaoConfig;
    private final DaoConfig siteDaoConfig;
    private final DaoConfig siteNotificationDaoConfig;
    private final DaoConfig troubleDaoConfig;
    private final DaoConfig zoneDaoConfig;

    /**
     * Each DAO is final and built once in the constructor, so every getter call returns the same
     * instance for the life of the session.
     */
    private final AreaDao areaDao;
    private final DoorDao doorDao;
    private final KeypadDao keypadDao;
    private final LogRecordDao logRecordDao;
    private final MessageDao messageDao;
    private final OutputDao outputDao;
    private final ShortcutDao shortcutDao;
    private final SiteDao siteDao;
    private final SiteNotificationDao siteNotificationDao;
    private final TroubleDao troubleDao;
    private final ZoneDao zoneDao;

    /**
     * daoConfigMap must hold an entry for each of the eleven DAO classes. A missing key makes get
     * return null, and the clone call then throws NullPointerException. The same identityScope
     * type is applied to every copy.
     */
    public DaoSession(Database database, IdentityScopeType identityScope, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(database);

        // Cloning comes first so that initIdentityScope acts on this session's copy. Two sessions
        // built from one map therefore never set up their scopes on the same config object.
        areaDaoConfig = daoConfigMap.get(AreaDao.class).clone();
        areaDaoConfig.initIdentityScope(identityScope);

        doorDaoConfig = daoConfigMap.get(DoorDao.class).clone();
        doorDaoConfig.initIdentityScope(identityScope);

        keypadDaoConfig = daoConfigMap.get(KeypadDao.class).clone();
        keypadDaoConfig.initIdentityScope(identityScope);

        logRecordDaoConfig = daoConfigMap.get(LogRecordDao.class).clone();
        logRecordDaoConfig.initIdentityScope(identityScope);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(identityScope);

        outputDaoConfig = daoConfigMap.get(OutputDao.class).clone();
        outputDaoConfig.initIdentityScope(identityScope);

        shortcutDaoConfig = daoConfigMap.get(ShortcutDao.class).clone();
        shortcutDaoConfig.initIdentityScope(identityScope);

        siteDaoConfig = daoConfigMap.get(SiteDao.class).clone();
        siteDaoConfig.initIdentityScope(identityScope);

        siteNotificationDaoConfig = daoConfigMap.get(SiteNotificationDao.class).clone();
        siteNotificationDaoConfig.initIdentityScope(identityScope);

        troubleDaoConfig = daoConfigMap.get(TroubleDao.class).clone();
        troubleDaoConfig.initIdentityScope(identityScope);

        zoneDaoConfig = daoConfigMap.get(ZoneDao.class).clone();
        zoneDaoConfig.initIdentityScope(identityScope);

        // Each DAO takes its own cloned config and this session. Because all configs are finished
        // first, no DAO is handed a config before its identity scope is set up.
        areaDao = new AreaDao(areaDaoConfig, this);
        doorDao = new DoorDao(doorDaoConfig, this);
        keypadDao = new KeypadDao(keypadDaoConfig, this);
        logRecordDao = new LogRecordDao(logRecordDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        outputDao = new OutputDao(outputDaoConfig, this);
        shortcutDao = new ShortcutDao(shortcutDaoConfig, this);
        siteDao = new SiteDao(siteDaoConfig, this);
        siteNotificationDao = new SiteNotificationDao(siteNotificationDaoConfig, this);
        troubleDao = new TroubleDao(troubleDaoConfig, this);
        zoneDao = new ZoneDao(zoneDaoConfig, this);

        // registerDao records each DAO under an entity class in the base session. The base
        // session's generic entity methods find a DAO by the entity's class, so a class not
        // registered here has no DAO to route to.
        registerDao(Area.class, areaDao);
        registerDao(Door.class, doorDao);
        registerDao(Keypad.class, keypadDao);
        registerDao(LogRecord.class, logRecordDao);
        registerDao(Message.class, messageDao);
        registerDao(Output.class, outputDao);
        registerDao(Shortcut.class, shortcutDao);
        registerDao(SyncEntry.class, siteDao);
        registerDao(IdPair.class, siteNotificationDao);
        registerDao(Trouble.class, troubleDao);
        registerDao(Zone.class, zoneDao);
    }

    /**
     * The getters only hand out the DAOs made in the constructor; none of them builds or replaces
     * a DAO.
     */
    public AreaDao getAreaDao() {
        return areaDao;
    }

    public DoorDao getDoorDao() {
        return doorDao;
    }

    public KeypadDao getKeypadDao() {
        return keypadDao;
    }

    public LogRecordDao getLogRecordDao() {
        return logRecordDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public OutputDao getOutputDao() {
        return outputDao;
    }

    public ShortcutDao getShortcutDao() {
        return shortcutDao;
    }

    public SiteDao getSiteDao() {
        return siteDao;
    }

    public SiteNotificationDao getSiteNotificationDao() {
        return siteNotificationDao;
    }

    public TroubleDao getTroubleDao() {
        return troubleDao;
    }

    public ZoneDao getZoneDao() {
        return zoneDao;
    }
}
