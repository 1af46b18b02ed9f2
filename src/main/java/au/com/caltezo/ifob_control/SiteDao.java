/*
 * Maps SyncEntry objects to rows of the SITE table for greenDAO. Properties, createTable, both
 * bindValues methods and both readEntity methods list the same 64 columns in the same order. A
 * column's Property ordinal is its cursor index and one less than its bind slot. Writes leave null
 * fields unbound so they are stored as NULL, reads turn NULL back into null, and Booleans are
 * stored as INTEGER 1 or 0.
 */
package au.com.caltezo.ifob_control;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import app.sitedata.DaoSession;
import app.sitedata.SyncEntry;

/**
 * DAO for table "SITE".
 */
public class SiteDao extends AbstractDao<SyncEntry, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "SITE";

    /**
     * Properties of entity SyncEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument, true, marks this as the primary key, mapped to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The first argument is the ordinal, which must equal the column's position in createTable
         * and its cursor index in readEntity. SiteName is ordinal 1, read at index 1 and bound at
         * slot 2.
         */
        public final static Property SiteName = new Property(1, String.class, "siteName", false, "SITE_NAME");
        public final static Property SerialNumber = new Property(2, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property AppCode = new Property(3, String.class, "appCode", false, "APP_CODE");
        public final static Property Pin = new Property(4, String.class, "pin", false, "PIN");
        /**
         * Boxed Integer, so a column that was never set reads as null rather than 0.
         */
        public final static Property DeviceIndex = new Property(5, Integer.class, "deviceIndex", false, "DEVICE_INDEX");
        public final static Property PanelIndex = new Property(6, Integer.class, "panelIndex", false, "PANEL_INDEX");
        /**
         * Boolean properties live in INTEGER columns as 1 or 0, and NULL stays distinct from
         * false.
         */
        public final static Property AutoConnect = new Property(7, Boolean.class, "autoConnect", false, "AUTO_CONNECT");
        public final static Property LocalSsid = new Property(8, String.class, "localSsid", false, "LOCAL_SSID");
        public final static Property SystemAudio = new Property(9, Boolean.class, "systemAudio", false, "SYSTEM_AUDIO");
        public final static Property IpAddress = new Property(10, String.class, "ipAddress", false, "IP_ADDRESS");
        /**
         * byte[] properties map to BLOB columns and are bound and read as whole arrays.
         */
        public final static Property DeviceKey = new Property(11, byte[].class, "deviceKey", false, "DEVICE_KEY");
        public final static Property SessionKey = new Property(12, byte[].class, "sessionKey", false, "SESSION_KEY");
        public final static Property LocalGroupData = new Property(13, byte[].class, "localGroupData", false, "LOCAL_GROUP_DATA");
        public final static Property AreaGroupData = new Property(14, byte[].class, "areaGroupData", false, "AREA_GROUP_DATA");
        public final static Property UserGroupData = new Property(15, byte[].class, "userGroupData", false, "USER_GROUP_DATA");
        public final static Property DoorGroupData = new Property(16, byte[].class, "doorGroupData", false, "DOOR_GROUP_DATA");
        public final static Property OutputGroupData = new Property(17, byte[].class, "outputGroupData", false, "OUTPUT_GROUP_DATA");
        public final static Property PointGroupData = new Property(18, byte[].class, "pointGroupData", false, "POINT_GROUP_DATA");
        public final static Property AreasChanged = new Property(19, Boolean.class, "areasChanged", false, "AREAS_CHANGED");
        public final static Property AreasSynced = new Property(20, Boolean.class, "areasSynced", false, "AREAS_SYNCED");
        public final static Property UsersChanged = new Property(21, Boolean.class, "usersChanged", false, "USERS_CHANGED");
        public final static Property DoorsChanged = new Property(22, Boolean.class, "doorsChanged", false, "DOORS_CHANGED");
        public final static Property DoorsSynced = new Property(23, Boolean.class, "doorsSynced", false, "DOORS_SYNCED");
        public final static Property OutputsChanged = new Property(24, Boolean.class, "outputsChanged", false, "OUTPUTS_CHANGED");
        public final static Property OutputsSynced = new Property(25, Boolean.class, "outputsSynced", false, "OUTPUTS_SYNCED");
        public final static Property PointsChanged = new Property(26, Boolean.class, "pointsChanged", false, "POINTS_CHANGED");
        public final static Property PointsSynced = new Property(27, Boolean.class, "pointsSynced", false, "POINTS_SYNCED");
        public final static Property RemoteAccess = new Property(28, Boolean.class, "remoteAccess", false, "REMOTE_ACCESS");
        public final static Property AlwaysRequirePIN = new Property(29, Boolean.class, "alwaysRequirePIN", false, "ALWAYS_REQUIRE_PIN");
        public final static Property ConfirmStateChange = new Property(30, Boolean.class, "confirmStateChange", false, "CONFIRM_STATE_CHANGE");
        public final static Property OutputsEnabled = new Property(31, Boolean.class, "outputsEnabled", false, "OUTPUTS_ENABLED");
        public final static Property DoorsEnabled = new Property(32, Boolean.class, "doorsEnabled", false, "DOORS_ENABLED");
        public final static Property HistoryEnabled = new Property(33, Boolean.class, "historyEnabled", false, "HISTORY_ENABLED");
        public final static Property PanicEnabled = new Property(34, Boolean.class, "panicEnabled", false, "PANIC_ENABLED");
        public final static Property ZoneBypassEnabled = new Property(35, Boolean.class, "zoneBypassEnabled", false, "ZONE_BYPASS_ENABLED");
        public final static Property ExtendedPanic = new Property(36, Boolean.class, "extendedPanic", false, "EXTENDED_PANIC");
        /**
         * The masks and counts from here to ordinal 41 are plain Integer columns.
         */
        public final static Property UniversalExpanderMask = new Property(37, Integer.class, "universalExpanderMask", false, "UNIVERSAL_EXPANDER_MASK");
        public final static Property OutputExpanderMask = new Property(38, Integer.class, "outputExpanderMask", false, "OUTPUT_EXPANDER_MASK");
        public final static Property OutputCount = new Property(39, Integer.class, "outputCount", false, "OUTPUT_COUNT");
        public final static Property ZoneCount = new Property(40, Integer.class, "zoneCount", false, "ZONE_COUNT");
        public final static Property PowerSupplyMask = new Property(41, Integer.class, "powerSupplyMask", false, "POWER_SUPPLY_MASK");
        public final static Property StatusCheckEnabled = new Property(42, Boolean.class, "statusCheckEnabled", false, "STATUS_CHECK_ENABLED");
        public final static Property StatusChanged = new Property(43, Boolean.class, "statusChanged", false, "STATUS_CHANGED");
        public final static Property CountX = new Property(44, Integer.class, "countX", false, "COUNT_X");
        public final static Property CountP = new Property(45, Integer.class, "countP", false, "COUNT_P");
        public final static Property CountR = new Property(46, Integer.class, "countR", false, "COUNT_R");
        public final static Property CountT = new Property(47, Integer.class, "countT", false, "COUNT_T");
        public final static Property CountV = new Property(48, Integer.class, "countV", false, "COUNT_V");
        public final static Property Caption = new Property(49, String.class, "caption", false, "CAPTION");
        public final static Property Note = new Property(50, String.class, "note", false, "NOTE");
        public final static Property TagLine = new Property(51, String.class, "tagLine", false, "TAG_LINE");
        public final static Property FlagM1 = new Property(52, Boolean.class, "flagM1", false, "FLAG_M1");
        /**
         * From Server on, the ordinals carry on from 53 with no gap, so the appended columns still
         * line up with their cursor indexes.
         */
        public final static Property Server = new Property(53, Integer.class, "server", false, "SERVER");
        public final static Property HasNewMessages = new Property(54, Boolean.class, "hasNewMessages", false, "HAS_NEW_MESSAGES");
        public final static Property RegisteredOnMyalarmPns = new Property(55, Boolean.class, "registeredOnMyalarmPns", false, "REGISTERED_ON_MYALARM_PNS");
        public final static Property HasAlarmMessage = new Property(56, Boolean.class, "hasAlarmMessage", false, "HAS_ALARM_MESSAGE");
        public final static Property FingerprintAuthentication = new Property(57, Boolean.class, "fingerprintAuthentication", false, "FINGERPRINT_AUTHENTICATION");
        public final static Property FirmwareVersion = new Property(58, Integer.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property SiteShortcuts = new Property(59, Boolean.class, "siteShortcuts", false, "SITE_SHORTCUTS");
        public final static Property FirmwareVersionDisplay = new Property(60, String.class, "firmwareVersionDisplay", false, "FIRMWARE_VERSION_DISPLAY");
        public final static Property Datetime = new Property(61, String.class, "datetime", false, "DATETIME");
        public final static Property UserFailedPinAttempts = new Property(62, Integer.class, "userFailedPinAttempts", false, "USER_FAILED_PIN_ATTEMPTS");
        /**
         * The last ordinal, 63, makes 64 columns. readEntity's last index is 63 and bindValues'
         * last slot is 64.
         */
        public final static Property UserLockedOutTil = new Property(63, String.class, "userLockedOutTil", false, "USER_LOCKED_OUT_TIL");
    }

    /** Handed to each SyncEntry on attach, so its to-many lists can load. */
    private DaoSession daoSession;

    /**
     * The session is passed to the superclass and also kept in the field that attachEntity hands
     * on.
     */
    public SiteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table. The columns that SiteDatabaseHelper's migrations
     * add (SERVER and the ones after it) come last.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on a database that already has SITE
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite pick ids that are never reused, even after rows are deleted.
        // Each column's position here must match its Property ordinal.
        db.execSQL("CREATE TABLE " + constraint + "\"SITE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SITE_NAME\" TEXT," + // 1: siteName
                "\"SERIAL_NUMBER\" TEXT," + // 2: serialNumber
                "\"APP_CODE\" TEXT," + // 3: appCode
                "\"PIN\" TEXT," + // 4: pin
                "\"DEVICE_INDEX\" INTEGER," + // 5: deviceIndex
                "\"PANEL_INDEX\" INTEGER," + // 6: panelIndex
                "\"AUTO_CONNECT\" INTEGER," + // 7: autoConnect
                "\"LOCAL_SSID\" TEXT," + // 8: localSsid
                "\"SYSTEM_AUDIO\" INTEGER," + // 9: systemAudio
                "\"IP_ADDRESS\" TEXT," + // 10: ipAddress
                "\"DEVICE_KEY\" BLOB," + // 11: deviceKey
                "\"SESSION_KEY\" BLOB," + // 12: sessionKey
                "\"LOCAL_GROUP_DATA\" BLOB," + // 13: localGroupData
                "\"AREA_GROUP_DATA\" BLOB," + // 14: areaGroupData
                "\"USER_GROUP_DATA\" BLOB," + // 15: userGroupData
                "\"DOOR_GROUP_DATA\" BLOB," + // 16: doorGroupData
                "\"OUTPUT_GROUP_DATA\" BLOB," + // 17: outputGroupData
                "\"POINT_GROUP_DATA\" BLOB," + // 18: pointGroupData
                "\"AREAS_CHANGED\" INTEGER," + // 19: areasChanged
                "\"AREAS_SYNCED\" INTEGER," + // 20: areasSynced
                "\"USERS_CHANGED\" INTEGER," + // 21: usersChanged
                "\"DOORS_CHANGED\" INTEGER," + // 22: doorsChanged
                "\"DOORS_SYNCED\" INTEGER," + // 23: doorsSynced
                "\"OUTPUTS_CHANGED\" INTEGER," + // 24: outputsChanged
                "\"OUTPUTS_SYNCED\" INTEGER," + // 25: outputsSynced
                "\"POINTS_CHANGED\" INTEGER," + // 26: pointsChanged
                "\"POINTS_SYNCED\" INTEGER," + // 27: pointsSynced
                "\"REMOTE_ACCESS\" INTEGER," + // 28: remoteAccess
                "\"ALWAYS_REQUIRE_PIN\" INTEGER," + // 29: alwaysRequirePIN
                "\"CONFIRM_STATE_CHANGE\" INTEGER," + // 30: confirmStateChange
                "\"OUTPUTS_ENABLED\" INTEGER," + // 31: outputsEnabled
                "\"DOORS_ENABLED\" INTEGER," + // 32: doorsEnabled
                "\"HISTORY_ENABLED\" INTEGER," + // 33: historyEnabled
                "\"PANIC_ENABLED\" INTEGER," + // 34: panicEnabled
                "\"ZONE_BYPASS_ENABLED\" INTEGER," + // 35: zoneBypassEnabled
                "\"EXTENDED_PANIC\" INTEGER," + // 36: extendedPanic
                "\"UNIVERSAL_EXPANDER_MASK\" INTEGER," + // 37: universalExpanderMask
                "\"OUTPUT_EXPANDER_MASK\" INTEGER," + // 38: outputExpanderMask
                "\"OUTPUT_COUNT\" INTEGER," + // 39: outputCount
                "\"ZONE_COUNT\" INTEGER," + // 40: zoneCount
                "\"POWER_SUPPLY_MASK\" INTEGER," + // 41: powerSupplyMask
                "\"STATUS_CHECK_ENABLED\" INTEGER," + // 42: statusCheckEnabled
                "\"STATUS_CHANGED\" INTEGER," + // 43: statusChanged
                "\"COUNT_X\" INTEGER," + // 44: countX
                "\"COUNT_P\" INTEGER," + // 45: countP
                "\"COUNT_R\" INTEGER," + // 46: countR
                "\"COUNT_T\" INTEGER," + // 47: countT
                "\"COUNT_V\" INTEGER," + // 48: countV
                "\"CAPTION\" TEXT," + // 49: caption
                "\"NOTE\" TEXT," + // 50: note
                "\"TAG_LINE\" TEXT," + // 51: tagLine
                "\"FLAG_M1\" INTEGER," + // 52: flagM1
                "\"SERVER\" INTEGER," + // 53: server
                "\"HAS_NEW_MESSAGES\" INTEGER," + // 54: hasNewMessages
                "\"REGISTERED_ON_MYALARM_PNS\" INTEGER," + // 55: registeredOnMyalarmPns
                "\"HAS_ALARM_MESSAGE\" INTEGER," + // 56: hasAlarmMessage
                "\"FINGERPRINT_AUTHENTICATION\" INTEGER," + // 57: fingerprintAuthentication
                "\"FIRMWARE_VERSION\" INTEGER," + // 58: firmwareVersion
                "\"SITE_SHORTCUTS\" INTEGER," + // 59: siteShortcuts
                "\"FIRMWARE_VERSION_DISPLAY\" TEXT," + // 60: firmwareVersionDisplay
                "\"DATETIME\" TEXT," + // 61: datetime
                "\"USER_FAILED_PIN_ATTEMPTS\" INTEGER," + // 62: userFailedPinAttempts
                "\"USER_LOCKED_OUT_TIL\" TEXT );"); // 63: userLockedOutTil
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SITE\"";
        db.execSQL(sql);
    }

    /**
     * Binds with SQL parameters counted from 1, so property ordinal n goes to slot n + 1. This
     * must list the same slots as the SQLiteStatement version below.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, SyncEntry entity) {
        // clearBindings sets every slot back to NULL first, so a reused statement carries nothing
        // over from the previous entity. Each null field below is simply skipped.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, so the INTEGER PRIMARY KEY gets a new rowid on insert
            // and updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }

        String siteName = entity.getSiteName();
        if (siteName != null) {
            // Slot 2 is SITE_NAME, TEXT, read back with getString at index 1.
            stmt.bindString(2, siteName);
        }

        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            // Slot 3 is SERIAL_NUMBER, read back at index 2.
            stmt.bindString(3, serialNumber);
        }

        String appCode = entity.getAppCode();
        if (appCode != null) {
            // Slot 4 is APP_CODE, TEXT, read back at index 3.
            stmt.bindString(4, appCode);
        }

        String pin = entity.getPin();
        if (pin != null) {
            // Slot 5 is PIN, read back at index 4.
            stmt.bindString(5, pin);
        }

        Integer deviceIndex = entity.getDeviceIndex();
        if (deviceIndex != null) {
            // The Integer widens to long for bindLong, so deviceIndex 3 binds 3L in slot 6.
            stmt.bindLong(6, deviceIndex);
        }

        Integer panelIndex = entity.getPanelIndex();
        if (panelIndex != null) {
            // Holds the 0-based list position that DynamicListView.drop assigns before saving, in
            // slot 7.
            stmt.bindLong(7, panelIndex);
        }

        Boolean autoConnect = entity.getAutoConnect();
        if (autoConnect != null) {
            // true binds 1L and false binds 0L, while null leaves NULL, so the column has three
            // states.
            stmt.bindLong(8, autoConnect ? 1L: 0L);
        }

        String localSsid = entity.getLocalSsid();
        if (localSsid != null) {
            // Slot 9 is LOCAL_SSID, TEXT, read back at index 8.
            stmt.bindString(9, localSsid);
        }

        Boolean systemAudio = entity.getSystemAudio();
        if (systemAudio != null) {
            // Slot 10 is SYSTEM_AUDIO, a Boolean read back with getShort at index 9.
            stmt.bindLong(10, systemAudio ? 1L: 0L);
        }

        String ipAddress = entity.getIpAddress();
        if (ipAddress != null) {
            // Slot 11 is IP_ADDRESS, stored as the string given; nothing here checks its form.
            stmt.bindString(11, ipAddress);
        }

        byte[] deviceKey = entity.getDeviceKey();
        if (deviceKey != null) {
            // Slots 12 and 13 take the two key arrays as BLOBs, and a null array leaves its column
            // NULL.
            stmt.bindBlob(12, deviceKey);
        }

        byte[] sessionKey = entity.getSessionKey();
        if (sessionKey != null) {
            stmt.bindBlob(13, sessionKey);
        }

        byte[] localGroupData = entity.getLocalGroupData();
        if (localGroupData != null) {
            // Slots 14 to 19 hold the six group data arrays, bound as whole BLOBs in ordinal
            // order.
            stmt.bindBlob(14, localGroupData);
        }

        byte[] areaGroupData = entity.getAreaGroupData();
        if (areaGroupData != null) {
            stmt.bindBlob(15, areaGroupData);
        }

        byte[] userGroupData = entity.getUserGroupData();
        if (userGroupData != null) {
            stmt.bindBlob(16, userGroupData);
        }

        byte[] doorGroupData = entity.getDoorGroupData();
        if (doorGroupData != null) {
            stmt.bindBlob(17, doorGroupData);
        }

        byte[] outputGroupData = entity.getOutputGroupData();
        if (outputGroupData != null) {
            stmt.bindBlob(18, outputGroupData);
        }

        byte[] pointGroupData = entity.getPointGroupData();
        if (pointGroupData != null) {
            stmt.bindBlob(19, pointGroupData);
        }

        Boolean areasChanged = entity.getAreasChanged();
        if (areasChanged != null) {
            // Slots 20 to 37 are all Boolean flags, each bound as 1 or 0 or left NULL.
            stmt.bindLong(20, areasChanged ? 1L: 0L);
        }

        Boolean areasSynced = entity.getAreasSynced();
        if (areasSynced != null) {
            stmt.bindLong(21, areasSynced ? 1L: 0L);
        }

        Boolean usersChanged = entity.getUsersChanged();
        if (usersChanged != null) {
            stmt.bindLong(22, usersChanged ? 1L: 0L);
        }

        Boolean doorsChanged = entity.getDoorsChanged();
        if (doorsChanged != null) {
            stmt.bindLong(23, doorsChanged ? 1L: 0L);
        }

        Boolean doorsSynced = entity.getDoorsSynced();
        if (doorsSynced != null) {
            // Slot 24 is DOORS_SYNCED, read back at index 23.
            stmt.bindLong(24, doorsSynced ? 1L: 0L);
        }

        Boolean outputsChanged = entity.getOutputsChanged();
        if (outputsChanged != null) {
            stmt.bindLong(25, outputsChanged ? 1L: 0L);
        }

        Boolean outputsSynced = entity.getOutputsSynced();
        if (outputsSynced != null) {
            stmt.bindLong(26, outputsSynced ? 1L: 0L);
        }

        Boolean pointsChanged = entity.getPointsChanged();
        if (pointsChanged != null) {
            stmt.bindLong(27, pointsChanged ? 1L: 0L);
        }

        Boolean pointsSynced = entity.getPointsSynced();
        if (pointsSynced != null) {
            // Slot 28 is POINTS_SYNCED, the last of the changed and synced pairs.
            stmt.bindLong(28, pointsSynced ? 1L: 0L);
        }

        Boolean remoteAccess = entity.getRemoteAccess();
        if (remoteAccess != null) {
            stmt.bindLong(29, remoteAccess ? 1L: 0L);
        }

        Boolean alwaysRequirePIN = entity.getAlwaysRequirePIN();
        if (alwaysRequirePIN != null) {
            stmt.bindLong(30, alwaysRequirePIN ? 1L: 0L);
        }

        Boolean confirmStateChange = entity.getConfirmStateChange();
        if (confirmStateChange != null) {
            stmt.bindLong(31, confirmStateChange ? 1L: 0L);
        }

        Boolean outputsEnabled = entity.getOutputsEnabled();
        if (outputsEnabled != null) {
            // Slot 32 is OUTPUTS_ENABLED, read back at index 31.
            stmt.bindLong(32, outputsEnabled ? 1L: 0L);
        }

        Boolean doorsEnabled = entity.getDoorsEnabled();
        if (doorsEnabled != null) {
            stmt.bindLong(33, doorsEnabled ? 1L: 0L);
        }

        Boolean historyEnabled = entity.getHistoryEnabled();
        if (historyEnabled != null) {
            stmt.bindLong(34, historyEnabled ? 1L: 0L);
        }

        Boolean panicEnabled = entity.getPanicEnabled();
        if (panicEnabled != null) {
            stmt.bindLong(35, panicEnabled ? 1L: 0L);
        }

        Boolean zoneBypassEnabled = entity.getZoneBypassEnabled();
        if (zoneBypassEnabled != null) {
            stmt.bindLong(36, zoneBypassEnabled ? 1L: 0L);
        }

        Boolean extendedPanic = entity.getExtendedPanic();
        if (extendedPanic != null) {
            // Slot 37 is EXTENDED_PANIC, the last Boolean before the Integer masks.
            stmt.bindLong(37, extendedPanic ? 1L: 0L);
        }

        Integer universalExpanderMask = entity.getUniversalExpanderMask();
        if (universalExpanderMask != null) {
            // A mask is bound as its signed int widened to long. A mask with bit 31 set is stored
            // negative and comes back unchanged through getInt.
            stmt.bindLong(38, universalExpanderMask);
        }

        Integer outputExpanderMask = entity.getOutputExpanderMask();
        if (outputExpanderMask != null) {
            stmt.bindLong(39, outputExpanderMask);
        }

        Integer outputCount = entity.getOutputCount();
        if (outputCount != null) {
            // Slots 40 and 41 are OUTPUT_COUNT and ZONE_COUNT, read back at indexes 39 and 40.
            stmt.bindLong(40, outputCount);
        }

        Integer zoneCount = entity.getZoneCount();
        if (zoneCount != null) {
            stmt.bindLong(41, zoneCount);
        }

        Integer powerSupplyMask = entity.getPowerSupplyMask();
        if (powerSupplyMask != null) {
            // Slot 42 is POWER_SUPPLY_MASK, bound the same way as the other masks.
            stmt.bindLong(42, powerSupplyMask);
        }

        Boolean statusCheckEnabled = entity.getStatusCheckEnabled();
        if (statusCheckEnabled != null) {
            // Slots 43 and 44 are the two status flags, read back at indexes 42 and 43.
            stmt.bindLong(43, statusCheckEnabled ? 1L: 0L);
        }

        Boolean statusChanged = entity.getStatusChanged();
        if (statusChanged != null) {
            stmt.bindLong(44, statusChanged ? 1L: 0L);
        }

        Integer countX = entity.getCountX();
        if (countX != null) {
            // Slots 45 to 49 take countX to countV in that order.
            stmt.bindLong(45, countX);
        }

        Integer countP = entity.getCountP();
        if (countP != null) {
            stmt.bindLong(46, countP);
        }

        Integer countR = entity.getCountR();
        if (countR != null) {
            stmt.bindLong(47, countR);
        }

        Integer countT = entity.getCountT();
        if (countT != null) {
            stmt.bindLong(48, countT);
        }

        Integer countV = entity.getCountV();
        if (countV != null) {
            stmt.bindLong(49, countV);
        }

        String caption = entity.getCaption();
        if (caption != null) {
            // Slots 50 to 52 are the three TEXT columns CAPTION, NOTE and TAG_LINE.
            stmt.bindString(50, caption);
        }

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(51, note);
        }

        String tagLine = entity.getTagLine();
        if (tagLine != null) {
            stmt.bindString(52, tagLine);
        }

        Boolean flagM1 = entity.getFlagM1();
        if (flagM1 != null) {
            // Slot 53 is FLAG_M1, the last column before SERVER.
            stmt.bindLong(53, flagM1 ? 1L: 0L);
        }

        Integer server = entity.getServer();
        if (server != null) {
            // Slot 54 is SERVER, an Integer read back with getInt at index 53.
            stmt.bindLong(54, server);
        }

        Boolean hasNewMessages = entity.getHasNewMessages();
        if (hasNewMessages != null) {
            stmt.bindLong(55, hasNewMessages ? 1L: 0L);
        }

        Boolean registeredOnMyalarmPns = entity.getRegisteredOnMyalarmPns();
        if (registeredOnMyalarmPns != null) {
            // Slots 55 to 58 are four Boolean flags in ordinal order.
            stmt.bindLong(56, registeredOnMyalarmPns ? 1L: 0L);
        }

        Boolean hasAlarmMessage = entity.getHasAlarmMessage();
        if (hasAlarmMessage != null) {
            stmt.bindLong(57, hasAlarmMessage ? 1L: 0L);
        }

        Boolean fingerprintAuthentication = entity.getFingerprintAuthentication();
        if (fingerprintAuthentication != null) {
            stmt.bindLong(58, fingerprintAuthentication ? 1L: 0L);
        }

        Integer firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            // Slot 59 is FIRMWARE_VERSION as an Integer, while slot 61 keeps a separate TEXT
            // display form.
            stmt.bindLong(59, firmwareVersion);
        }

        Boolean siteShortcuts = entity.getSiteShortcuts();
        if (siteShortcuts != null) {
            // Slot 60 is SITE_SHORTCUTS, read back at index 59.
            stmt.bindLong(60, siteShortcuts ? 1L: 0L);
        }

        String firmwareVersionDisplay = entity.getFirmwareVersionDisplay();
        if (firmwareVersionDisplay != null) {
            stmt.bindString(61, firmwareVersionDisplay);
        }

        String datetime = entity.getDatetime();
        if (datetime != null) {
            // Slot 62 stores the datetime string as given; nothing here parses it.
            stmt.bindString(62, datetime);
        }

        Integer userFailedPinAttempts = entity.getUserFailedPinAttempts();
        if (userFailedPinAttempts != null) {
            // Slot 63 is USER_FAILED_PIN_ATTEMPTS, an Integer read back at index 62.
            stmt.bindLong(63, userFailedPinAttempts);
        }

        String userLockedOutTil = entity.getUserLockedOutTil();
        if (userLockedOutTil != null) {
            // Slot 64 is the highest. A new column would take slot 65 here and index 64 in
            // readEntity.
            stmt.bindString(64, userLockedOutTil);
        }
    }

    /**
     * Same bindings as the DatabaseStatement version, used where greenDAO works with Android's
     * SQLiteStatement directly. The two lists must change together, slot for slot.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncEntry entity) {
        // Resets every slot to NULL, as in the other version, so skipped nulls stay NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Slot 1 stays unbound for a new entity, as above, so SQLite assigns the rowid.
            stmt.bindLong(1, id);
        }

        String siteName = entity.getSiteName();
        if (siteName != null) {
            stmt.bindString(2, siteName);
        }

        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(3, serialNumber);
        }

        String appCode = entity.getAppCode();
        if (appCode != null) {
            stmt.bindString(4, appCode);
        }

        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(5, pin);
        }

        Integer deviceIndex = entity.getDeviceIndex();
        if (deviceIndex != null) {
            stmt.bindLong(6, deviceIndex);
        }

        Integer panelIndex = entity.getPanelIndex();
        if (panelIndex != null) {
            // Slot 7, the list position, the same as in the DatabaseStatement version.
            stmt.bindLong(7, panelIndex);
        }

        Boolean autoConnect = entity.getAutoConnect();
        if (autoConnect != null) {
            // Boolean to 1L or 0L, matching the other version's slot 8.
            stmt.bindLong(8, autoConnect ? 1L: 0L);
        }

        String localSsid = entity.getLocalSsid();
        if (localSsid != null) {
            stmt.bindString(9, localSsid);
        }

        Boolean systemAudio = entity.getSystemAudio();
        if (systemAudio != null) {
            stmt.bindLong(10, systemAudio ? 1L: 0L);
        }

        String ipAddress = entity.getIpAddress();
        if (ipAddress != null) {
            stmt.bindString(11, ipAddress);
        }

        byte[] deviceKey = entity.getDeviceKey();
        if (deviceKey != null) {
            // BLOB slots 12 onward match the DatabaseStatement version one for one.
            stmt.bindBlob(12, deviceKey);
        }

        byte[] sessionKey = entity.getSessionKey();
        if (sessionKey != null) {
            stmt.bindBlob(13, sessionKey);
        }

        byte[] localGroupData = entity.getLocalGroupData();
        if (localGroupData != null) {
            stmt.bindBlob(14, localGroupData);
        }

        byte[] areaGroupData = entity.getAreaGroupData();
        if (areaGroupData != null) {
            stmt.bindBlob(15, areaGroupData);
        }

        byte[] userGroupData = entity.getUserGroupData();
        if (userGroupData != null) {
            stmt.bindBlob(16, userGroupData);
        }

        byte[] doorGroupData = entity.getDoorGroupData();
        if (doorGroupData != null) {
            stmt.bindBlob(17, doorGroupData);
        }

        byte[] outputGroupData = entity.getOutputGroupData();
        if (outputGroupData != null) {
            stmt.bindBlob(18, outputGroupData);
        }

        byte[] pointGroupData = entity.getPointGroupData();
        if (pointGroupData != null) {
            stmt.bindBlob(19, pointGroupData);
        }

        Boolean areasChanged = entity.getAreasChanged();
        if (areasChanged != null) {
            // The Boolean run from slot 20 to 37 must stay in step with the other version.
            stmt.bindLong(20, areasChanged ? 1L: 0L);
        }

        Boolean areasSynced = entity.getAreasSynced();
        if (areasSynced != null) {
            stmt.bindLong(21, areasSynced ? 1L: 0L);
        }

        Boolean usersChanged = entity.getUsersChanged();
        if (usersChanged != null) {
            stmt.bindLong(22, usersChanged ? 1L: 0L);
        }

        Boolean doorsChanged = entity.getDoorsChanged();
        if (doorsChanged != null) {
            stmt.bindLong(23, doorsChanged ? 1L: 0L);
        }

        Boolean doorsSynced = entity.getDoorsSynced();
        if (doorsSynced != null) {
            stmt.bindLong(24, doorsSynced ? 1L: 0L);
        }

        Boolean outputsChanged = entity.getOutputsChanged();
        if (outputsChanged != null) {
            stmt.bindLong(25, outputsChanged ? 1L: 0L);
        }

        Boolean outputsSynced = entity.getOutputsSynced();
        if (outputsSynced != null) {
            stmt.bindLong(26, outputsSynced ? 1L: 0L);
        }

        Boolean pointsChanged = entity.getPointsChanged();
        if (pointsChanged != null) {
            stmt.bindLong(27, pointsChanged ? 1L: 0L);
        }

        Boolean pointsSynced = entity.getPointsSynced();
        if (pointsSynced != null) {
            stmt.bindLong(28, pointsSynced ? 1L: 0L);
        }

        Boolean remoteAccess = entity.getRemoteAccess();
        if (remoteAccess != null) {
            stmt.bindLong(29, remoteAccess ? 1L: 0L);
        }

        Boolean alwaysRequirePIN = entity.getAlwaysRequirePIN();
        if (alwaysRequirePIN != null) {
            stmt.bindLong(30, alwaysRequirePIN ? 1L: 0L);
        }

        Boolean confirmStateChange = entity.getConfirmStateChange();
        if (confirmStateChange != null) {
            stmt.bindLong(31, confirmStateChange ? 1L: 0L);
        }

        Boolean outputsEnabled = entity.getOutputsEnabled();
        if (outputsEnabled != null) {
            stmt.bindLong(32, outputsEnabled ? 1L: 0L);
        }

        Boolean doorsEnabled = entity.getDoorsEnabled();
        if (doorsEnabled != null) {
            stmt.bindLong(33, doorsEnabled ? 1L: 0L);
        }

        Boolean historyEnabled = entity.getHistoryEnabled();
        if (historyEnabled != null) {
            stmt.bindLong(34, historyEnabled ? 1L: 0L);
        }

        Boolean panicEnabled = entity.getPanicEnabled();
        if (panicEnabled != null) {
            stmt.bindLong(35, panicEnabled ? 1L: 0L);
        }

        Boolean zoneBypassEnabled = entity.getZoneBypassEnabled();
        if (zoneBypassEnabled != null) {
            stmt.bindLong(36, zoneBypassEnabled ? 1L: 0L);
        }

        Boolean extendedPanic = entity.getExtendedPanic();
        if (extendedPanic != null) {
            stmt.bindLong(37, extendedPanic ? 1L: 0L);
        }

        Integer universalExpanderMask = entity.getUniversalExpanderMask();
        if (universalExpanderMask != null) {
            // Masks widen to long as in the other version, slot 38 here and there.
            stmt.bindLong(38, universalExpanderMask);
        }

        Integer outputExpanderMask = entity.getOutputExpanderMask();
        if (outputExpanderMask != null) {
            stmt.bindLong(39, outputExpanderMask);
        }

        Integer outputCount = entity.getOutputCount();
        if (outputCount != null) {
            stmt.bindLong(40, outputCount);
        }

        Integer zoneCount = entity.getZoneCount();
        if (zoneCount != null) {
            stmt.bindLong(41, zoneCount);
        }

        Integer powerSupplyMask = entity.getPowerSupplyMask();
        if (powerSupplyMask != null) {
            stmt.bindLong(42, powerSupplyMask);
        }

        Boolean statusCheckEnabled = entity.getStatusCheckEnabled();
        if (statusCheckEnabled != null) {
            stmt.bindLong(43, statusCheckEnabled ? 1L: 0L);
        }

        Boolean statusChanged = entity.getStatusChanged();
        if (statusChanged != null) {
            stmt.bindLong(44, statusChanged ? 1L: 0L);
        }

        Integer countX = entity.getCountX();
        if (countX != null) {
            stmt.bindLong(45, countX);
        }

        Integer countP = entity.getCountP();
        if (countP != null) {
            stmt.bindLong(46, countP);
        }

        Integer countR = entity.getCountR();
        if (countR != null) {
            stmt.bindLong(47, countR);
        }

        Integer countT = entity.getCountT();
        if (countT != null) {
            stmt.bindLong(48, countT);
        }

        Integer countV = entity.getCountV();
        if (countV != null) {
            // Slot 49, countV, closes the five count columns.
            stmt.bindLong(49, countV);
        }

        String caption = entity.getCaption();
        if (caption != null) {
            stmt.bindString(50, caption);
        }

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(51, note);
        }

        String tagLine = entity.getTagLine();
        if (tagLine != null) {
            stmt.bindString(52, tagLine);
        }

        Boolean flagM1 = entity.getFlagM1();
        if (flagM1 != null) {
            stmt.bindLong(53, flagM1 ? 1L: 0L);
        }

        Integer server = entity.getServer();
        if (server != null) {
            // Slot 54, SERVER, is the first of the columns after FLAG_M1.
            stmt.bindLong(54, server);
        }

        Boolean hasNewMessages = entity.getHasNewMessages();
        if (hasNewMessages != null) {
            stmt.bindLong(55, hasNewMessages ? 1L: 0L);
        }

        Boolean registeredOnMyalarmPns = entity.getRegisteredOnMyalarmPns();
        if (registeredOnMyalarmPns != null) {
            stmt.bindLong(56, registeredOnMyalarmPns ? 1L: 0L);
        }

        Boolean hasAlarmMessage = entity.getHasAlarmMessage();
        if (hasAlarmMessage != null) {
            stmt.bindLong(57, hasAlarmMessage ? 1L: 0L);
        }

        Boolean fingerprintAuthentication = entity.getFingerprintAuthentication();
        if (fingerprintAuthentication != null) {
            stmt.bindLong(58, fingerprintAuthentication ? 1L: 0L);
        }

        Integer firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindLong(59, firmwareVersion);
        }

        Boolean siteShortcuts = entity.getSiteShortcuts();
        if (siteShortcuts != null) {
            stmt.bindLong(60, siteShortcuts ? 1L: 0L);
        }

        String firmwareVersionDisplay = entity.getFirmwareVersionDisplay();
        if (firmwareVersionDisplay != null) {
            stmt.bindString(61, firmwareVersionDisplay);
        }

        String datetime = entity.getDatetime();
        if (datetime != null) {
            stmt.bindString(62, datetime);
        }

        Integer userFailedPinAttempts = entity.getUserFailedPinAttempts();
        if (userFailedPinAttempts != null) {
            stmt.bindLong(63, userFailedPinAttempts);
        }

        String userLockedOutTil = entity.getUserLockedOutTil();
        if (userLockedOutTil != null) {
            // Slot 64, the last, is the same as in the DatabaseStatement version.
            stmt.bindString(64, userLockedOutTil);
        }
    }

    /**
     * The super call stays first; this override only adds the session hand-off.
     */
    @Override
    protected final void attachEntity(SyncEntry entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * Reads only the column at offset, so the key is available without building an entity. A NULL
     * there gives null.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * offset is where this entity's columns start in the cursor row. It is 0 for a plain SITE
     * query, and a nonzero offset shifts every index by the same amount.
     */
    @Override
    public SyncEntry readEntity(Cursor cursor, int offset) {
        // The 64 arguments follow ordinal order. Each NULL column becomes null, and each Boolean
        // column is true for any nonzero stored value, so the 1 written by bindValues reads back
        // as true.
        SyncEntry entity = new SyncEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // siteName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // serialNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // appCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pin
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deviceIndex
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // panelIndex
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // autoConnect
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localSsid
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // systemAudio
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // ipAddress
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11), // deviceKey
            cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12), // sessionKey
            cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13), // localGroupData
            cursor.isNull(offset + 14) ? null : cursor.getBlob(offset + 14), // areaGroupData
            cursor.isNull(offset + 15) ? null : cursor.getBlob(offset + 15), // userGroupData
            cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16), // doorGroupData
            cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17), // outputGroupData
            cursor.isNull(offset + 18) ? null : cursor.getBlob(offset + 18), // pointGroupData
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // areasChanged
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // areasSynced
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // usersChanged
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // doorsChanged
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // doorsSynced
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // outputsChanged
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // outputsSynced
            cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // pointsChanged
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // pointsSynced
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // remoteAccess
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // alwaysRequirePIN
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // confirmStateChange
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // outputsEnabled
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // doorsEnabled
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // historyEnabled
            cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0, // panicEnabled
            cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // zoneBypassEnabled
            cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0, // extendedPanic
            cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37), // universalExpanderMask
            cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38), // outputExpanderMask
            cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39), // outputCount
            cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40), // zoneCount
            cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41), // powerSupplyMask
            cursor.isNull(offset + 42) ? null : cursor.getShort(offset + 42) != 0, // statusCheckEnabled
            cursor.isNull(offset + 43) ? null : cursor.getShort(offset + 43) != 0, // statusChanged
            cursor.isNull(offset + 44) ? null : cursor.getInt(offset + 44), // countX
            cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45), // countP
            cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46), // countR
            cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47), // countT
            cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48), // countV
            cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49), // caption
            cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50), // note
            cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51), // tagLine
            cursor.isNull(offset + 52) ? null : cursor.getShort(offset + 52) != 0, // flagM1
            cursor.isNull(offset + 53) ? null : cursor.getInt(offset + 53), // server
            cursor.isNull(offset + 54) ? null : cursor.getShort(offset + 54) != 0, // hasNewMessages
            cursor.isNull(offset + 55) ? null : cursor.getShort(offset + 55) != 0, // registeredOnMyalarmPns
            cursor.isNull(offset + 56) ? null : cursor.getShort(offset + 56) != 0, // hasAlarmMessage
            cursor.isNull(offset + 57) ? null : cursor.getShort(offset + 57) != 0, // fingerprintAuthentication
            cursor.isNull(offset + 58) ? null : cursor.getInt(offset + 58), // firmwareVersion
            cursor.isNull(offset + 59) ? null : cursor.getShort(offset + 59) != 0, // siteShortcuts
            cursor.isNull(offset + 60) ? null : cursor.getString(offset + 60), // firmwareVersionDisplay
            cursor.isNull(offset + 61) ? null : cursor.getString(offset + 61), // datetime
            cursor.isNull(offset + 62) ? null : cursor.getInt(offset + 62), // userFailedPinAttempts
            cursor.isNull(offset + 63) ? null : cursor.getString(offset + 63) // userLockedOutTil
        );
        // A fresh object; attaching it to the session is left to greenDAO's loading code.
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row. A column that is NULL in the
     * database sets its field to null even if the entity held a value.
     */
    @Override
    public void readEntity(Cursor cursor, SyncEntry entity, int offset) {
        // The id is copied like any other column, so the entity takes the key stored in the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSiteName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSerialNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAppCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceIndex(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // getInt at index 6 gives back the list position that bindValues wrote to slot 7.
        entity.setPanelIndex(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // NULL gives null and any nonzero value gives true, so a stored 2 would also read as true.
        entity.setAutoConnect(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setLocalSsid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSystemAudio(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setIpAddress(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // getBlob returns the stored bytes as a new array for the entity.
        entity.setDeviceKey(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
        entity.setSessionKey(cursor.isNull(offset + 12) ? null : cursor.getBlob(offset + 12));
        entity.setLocalGroupData(cursor.isNull(offset + 13) ? null : cursor.getBlob(offset + 13));
        entity.setAreaGroupData(cursor.isNull(offset + 14) ? null : cursor.getBlob(offset + 14));
        entity.setUserGroupData(cursor.isNull(offset + 15) ? null : cursor.getBlob(offset + 15));
        entity.setDoorGroupData(cursor.isNull(offset + 16) ? null : cursor.getBlob(offset + 16));
        entity.setOutputGroupData(cursor.isNull(offset + 17) ? null : cursor.getBlob(offset + 17));
        entity.setPointGroupData(cursor.isNull(offset + 18) ? null : cursor.getBlob(offset + 18));
        entity.setAreasChanged(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setAreasSynced(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setUsersChanged(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setDoorsChanged(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setDoorsSynced(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setOutputsChanged(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setOutputsSynced(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setPointsChanged(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setPointsSynced(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setRemoteAccess(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setAlwaysRequirePIN(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setConfirmStateChange(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setOutputsEnabled(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setDoorsEnabled(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setHistoryEnabled(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setPanicEnabled(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
        entity.setZoneBypassEnabled(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setExtendedPanic(cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0);
        // getInt narrows the stored value, and values bound from an Integer always fit.
        entity.setUniversalExpanderMask(cursor.isNull(offset + 37) ? null : cursor.getInt(offset + 37));
        entity.setOutputExpanderMask(cursor.isNull(offset + 38) ? null : cursor.getInt(offset + 38));
        entity.setOutputCount(cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39));
        entity.setZoneCount(cursor.isNull(offset + 40) ? null : cursor.getInt(offset + 40));
        entity.setPowerSupplyMask(cursor.isNull(offset + 41) ? null : cursor.getInt(offset + 41));
        entity.setStatusCheckEnabled(cursor.isNull(offset + 42) ? null : cursor.getShort(offset + 42) != 0);
        entity.setStatusChanged(cursor.isNull(offset + 43) ? null : cursor.getShort(offset + 43) != 0);
        entity.setCountX(cursor.isNull(offset + 44) ? null : cursor.getInt(offset + 44));
        entity.setCountP(cursor.isNull(offset + 45) ? null : cursor.getInt(offset + 45));
        entity.setCountR(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setCountT(cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47));
        entity.setCountV(cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48));
        entity.setCaption(cursor.isNull(offset + 49) ? null : cursor.getString(offset + 49));
        entity.setNote(cursor.isNull(offset + 50) ? null : cursor.getString(offset + 50));
        entity.setTagLine(cursor.isNull(offset + 51) ? null : cursor.getString(offset + 51));
        entity.setFlagM1(cursor.isNull(offset + 52) ? null : cursor.getShort(offset + 52) != 0);
        // Index 53 is SERVER, the first column after FLAG_M1.
        entity.setServer(cursor.isNull(offset + 53) ? null : cursor.getInt(offset + 53));
        entity.setHasNewMessages(cursor.isNull(offset + 54) ? null : cursor.getShort(offset + 54) != 0);
        entity.setRegisteredOnMyalarmPns(cursor.isNull(offset + 55) ? null : cursor.getShort(offset + 55) != 0);
        entity.setHasAlarmMessage(cursor.isNull(offset + 56) ? null : cursor.getShort(offset + 56) != 0);
        entity.setFingerprintAuthentication(cursor.isNull(offset + 57) ? null : cursor.getShort(offset + 57) != 0);
        entity.setFirmwareVersion(cursor.isNull(offset + 58) ? null : cursor.getInt(offset + 58));
        entity.setSiteShortcuts(cursor.isNull(offset + 59) ? null : cursor.getShort(offset + 59) != 0);
        entity.setFirmwareVersionDisplay(cursor.isNull(offset + 60) ? null : cursor.getString(offset + 60));
        entity.setDatetime(cursor.isNull(offset + 61) ? null : cursor.getString(offset + 61));
        entity.setUserFailedPinAttempts(cursor.isNull(offset + 62) ? null : cursor.getInt(offset + 62));
        // Index 63 is the last column and matches bind slot 64.
        entity.setUserLockedOutTil(cursor.isNull(offset + 63) ? null : cursor.getString(offset + 63));
    }

    /**
     * Copies the rowid SQLite assigned into the entity, so a later update or delete of the same
     * object finds its row. With an INTEGER PRIMARY KEY, the rowid is the _id value.
     */
    @Override
    protected final Long updateKeyAfterInsert(SyncEntry entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity gives null here instead of throwing.
     */
    @Override
    public Long getKey(SyncEntry entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, a null entity throws NullPointerException here. A new SyncEntry with no id
     * returns false.
     */
    @Override
    public boolean hasKey(SyncEntry entity) {
        return entity.getId() != null;
    }

    /**
     * true lets greenDAO change SyncEntry objects in place, as updateKeyAfterInsert and the
     * in-place readEntity do.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
