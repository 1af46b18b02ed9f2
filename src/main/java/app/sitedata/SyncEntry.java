/*
 * Holds one site's settings and panel state as a plain entity and gives lazy access to the rows
 * recorded for that site. The scalar columns are private fields with getters, setters and an
 * all-arguments constructor in declaration order. Each to-many getter takes the matching DAO from
 * the DaoSession bound by __setDaoSession and asks it for the rows of this entity's id. The getter
 * keeps that list and returns the same list on every later call until the matching reset method
 * clears it. The call order matters: bind the session and have an id before reading a relation,
 * and reset a relation after its rows change in the database, before reading it again.
 */
package app.sitedata;

import java.util.List;

import org.greenrobot.greendao.DaoException;

import au.com.caltezo.ifob_control.AreaDao;
import au.com.caltezo.ifob_control.DoorDao;
import au.com.caltezo.ifob_control.KeypadDao;
import au.com.caltezo.ifob_control.LogRecordDao;
import au.com.caltezo.ifob_control.MessageDao;
import au.com.caltezo.ifob_control.OutputDao;
import au.com.caltezo.ifob_control.TroubleDao;
import au.com.caltezo.ifob_control.ZoneDao;

/**
 * Entity mapped to table "SITE": one alarm panel (site) with its settings, its registration with
 * the relay server, the panel's permissions and group checksums, and the rows the panel reported
 * (areas, zones, doors, outputs, keypads, history, troubles, messages) as to-many relations.
 * deviceIndex is RegistrationStatus.NOT_REGISTERED (31) until the server registers the device.
 * The meaning of countX/P/R/T/V, caption, note, tagLine and flagM1 is not known; they are kept
 * as the settings screen sets them.
 */
public class SyncEntry {
    /**
     * Boxed primary key that every relation getter passes to findBySiteId. Reading a relation
     * while it is null queries with a null id, and changing it later does not refresh lists
     * already cached.
     */
    private Long id;
    private String siteName;
    private String serialNumber;
    private String appCode;
    /**
     * Stored exactly as the String given; nothing here trims it, checks its length or transforms
     * it.
     */
    private String pin;
    /**
     * Boxed, so a SyncEntry made with the no-argument constructor holds null here, not the
     * unregistered value. Code that tests registration must set this field first or handle null
     * itself.
     */
    private Integer deviceIndex;
    private Integer panelIndex;
    private Boolean autoConnect;
    private String localSsid;
    private Boolean systemAudio;
    private String ipAddress;
    /**
     * The getter and setter hand over the array reference itself, so bytes written into a returned
     * key change this entity too; copy before modifying. The same holds for sessionKey and the six
     * group-data arrays below.
     */
    private byte[] deviceKey;
    private byte[] sessionKey;
    /**
     * The group-data arrays are opaque here. No length or content is checked, and null and an
     * empty array are stored as different values.
     */
    private byte[] localGroupData;
    private byte[] areaGroupData;
    private byte[] userGroupData;
    private byte[] doorGroupData;
    private byte[] outputGroupData;
    private byte[] pointGroupData;
    /**
     * Each Changed/Synced pair is two separate Booleans, and no code here ties them together:
     * setting areasChanged does not clear areasSynced. All of them start as null from the
     * no-argument constructor.
     */
    private Boolean areasChanged;
    private Boolean areasSynced;
    private Boolean usersChanged;
    private Boolean doorsChanged;
    private Boolean doorsSynced;
    private Boolean outputsChanged;
    private Boolean outputsSynced;
    private Boolean pointsChanged;
    private Boolean pointsSynced;
    /**
     * Permission and option flags. Being boxed, they read back null when never set, so unboxing
     * one in a condition throws NullPointerException unless null is handled first.
     */
    private Boolean remoteAccess;
    private Boolean alwaysRequirePIN;
    private Boolean confirmStateChange;
    private Boolean outputsEnabled;
    private Boolean doorsEnabled;
    private Boolean historyEnabled;
    private Boolean panicEnabled;
    private Boolean zoneBypassEnabled;
    private Boolean extendedPanic;
    /**
     * Masks and counts are kept as raw Integers. This class neither interprets bits nor limits
     * values.
     */
    private Integer universalExpanderMask;
    private Integer outputExpanderMask;
    private Integer outputCount;
    private Integer zoneCount;
    private Integer powerSupplyMask;
    private Boolean statusCheckEnabled;
    private Boolean statusChanged;
    private Integer countX;
    private Integer countP;
    private Integer countR;
    private Integer countT;
    private Integer countV;
    private String caption;
    private String note;
    private String tagLine;
    private Boolean flagM1;
    /**
     * Kept as a raw Integer with no mapping or range check in this class.
     */
    private Integer server;
    private Boolean hasNewMessages;
    private Boolean registeredOnMyalarmPns;
    private Boolean hasAlarmMessage;
    private Boolean fingerprintAuthentication;
    /**
     * The numeric and display forms are separate fields. setFirmwareVersion does not update
     * firmwareVersionDisplay, so both must be set together to stay in step.
     */
    private Integer firmwareVersion;
    private Boolean siteShortcuts;
    private String firmwareVersionDisplay;
    /**
     * Date-like and lockout values are kept as Strings with no parsing or enforced format, so
     * every reader must use the format its writer chose.
     */
    private String datetime;
    /**
     * This class never increments or resets the counter; it changes only through the setter or the
     * constructor.
     */
    private Integer userFailedPinAttempts;
    private String userLockedOutTil;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;

    /**
     * Relation caches. A null field means not loaded yet; any non-null list, even an empty one, is
     * returned as is until the matching reset clears it.
     */
    private List<Area> areas;
    private List<Zone> zones;
    private List<Door> doors;
    private List<Output> outputs;
    private List<Keypad> keypads;
    private List<LogRecord> logRecords;
    private List<Trouble> troubles;
    private List<Message> messages;

    /**
     * Leaves every column null, the relation caches unloaded and the session unbound.
     */
    public SyncEntry() {
    }

    /**
     * Takes 64 positional arguments in field order. Eight byte arrays run together from deviceKey
     * to pointGroupData, and five Integers from countX to countV, so a swapped pair compiles and
     * stores the wrong data. The relation lists and the session are not set here.
     */
    public SyncEntry(Long id, String siteName, String serialNumber, String appCode, String pin,
            Integer deviceIndex, Integer panelIndex, Boolean autoConnect, String localSsid,
            Boolean systemAudio, String ipAddress, byte[] deviceKey, byte[] sessionKey,
            byte[] localGroupData, byte[] areaGroupData, byte[] userGroupData, byte[] doorGroupData,
            byte[] outputGroupData, byte[] pointGroupData, Boolean areasChanged,
            Boolean areasSynced, Boolean usersChanged, Boolean doorsChanged, Boolean doorsSynced,
            Boolean outputsChanged, Boolean outputsSynced, Boolean pointsChanged,
            Boolean pointsSynced, Boolean remoteAccess, Boolean alwaysRequirePIN,
            Boolean confirmStateChange, Boolean outputsEnabled, Boolean doorsEnabled,
            Boolean historyEnabled, Boolean panicEnabled, Boolean zoneBypassEnabled,
            Boolean extendedPanic, Integer universalExpanderMask, Integer outputExpanderMask,
            Integer outputCount, Integer zoneCount, Integer powerSupplyMask,
            Boolean statusCheckEnabled, Boolean statusChanged, Integer countX, Integer countP,
            Integer countR, Integer countT, Integer countV, String caption, String note,
            String tagLine, Boolean flagM1, Integer server, Boolean hasNewMessages,
            Boolean registeredOnMyalarmPns, Boolean hasAlarmMessage,
            Boolean fingerprintAuthentication, Integer firmwareVersion, Boolean siteShortcuts,
            String firmwareVersionDisplay, String datetime, Integer userFailedPinAttempts,
            String userLockedOutTil) {
        this.id = id;
        this.siteName = siteName;
        this.serialNumber = serialNumber;
        this.appCode = appCode;
        this.pin = pin;
        this.deviceIndex = deviceIndex;
        this.panelIndex = panelIndex;
        this.autoConnect = autoConnect;
        this.localSsid = localSsid;
        this.systemAudio = systemAudio;
        this.ipAddress = ipAddress;
        this.deviceKey = deviceKey;
        this.sessionKey = sessionKey;
        this.localGroupData = localGroupData;
        this.areaGroupData = areaGroupData;
        this.userGroupData = userGroupData;
        this.doorGroupData = doorGroupData;
        this.outputGroupData = outputGroupData;
        this.pointGroupData = pointGroupData;
        this.areasChanged = areasChanged;
        this.areasSynced = areasSynced;
        this.usersChanged = usersChanged;
        this.doorsChanged = doorsChanged;
        this.doorsSynced = doorsSynced;
        this.outputsChanged = outputsChanged;
        this.outputsSynced = outputsSynced;
        this.pointsChanged = pointsChanged;
        this.pointsSynced = pointsSynced;
        this.remoteAccess = remoteAccess;
        this.alwaysRequirePIN = alwaysRequirePIN;
        this.confirmStateChange = confirmStateChange;
        this.outputsEnabled = outputsEnabled;
        this.doorsEnabled = doorsEnabled;
        this.historyEnabled = historyEnabled;
        this.panicEnabled = panicEnabled;
        this.zoneBypassEnabled = zoneBypassEnabled;
        this.extendedPanic = extendedPanic;
        this.universalExpanderMask = universalExpanderMask;
        this.outputExpanderMask = outputExpanderMask;
        this.outputCount = outputCount;
        this.zoneCount = zoneCount;
        this.powerSupplyMask = powerSupplyMask;
        this.statusCheckEnabled = statusCheckEnabled;
        this.statusChanged = statusChanged;
        this.countX = countX;
        this.countP = countP;
        this.countR = countR;
        this.countT = countT;
        this.countV = countV;
        this.caption = caption;
        this.note = note;
        this.tagLine = tagLine;
        this.flagM1 = flagM1;
        this.server = server;
        this.hasNewMessages = hasNewMessages;
        this.registeredOnMyalarmPns = registeredOnMyalarmPns;
        this.hasAlarmMessage = hasAlarmMessage;
        this.fingerprintAuthentication = fingerprintAuthentication;
        this.firmwareVersion = firmwareVersion;
        this.siteShortcuts = siteShortcuts;
        this.firmwareVersionDisplay = firmwareVersionDisplay;
        this.datetime = datetime;
        this.userFailedPinAttempts = userFailedPinAttempts;
        this.userLockedOutTil = userLockedOutTil;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Integer getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(Integer deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public Integer getPanelIndex() {
        return panelIndex;
    }

    public void setPanelIndex(Integer panelIndex) {
        this.panelIndex = panelIndex;
    }

    public Boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(Boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public String getLocalSsid() {
        return localSsid;
    }

    public void setLocalSsid(String localSsid) {
        this.localSsid = localSsid;
    }

    public Boolean getSystemAudio() {
        return systemAudio;
    }

    public void setSystemAudio(Boolean systemAudio) {
        this.systemAudio = systemAudio;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    /**
     * Keeps the caller's array, so later writes the caller makes into it show up in this entity.
     */
    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] getLocalGroupData() {
        return localGroupData;
    }

    public void setLocalGroupData(byte[] localGroupData) {
        this.localGroupData = localGroupData;
    }

    public byte[] getAreaGroupData() {
        return areaGroupData;
    }

    public void setAreaGroupData(byte[] areaGroupData) {
        this.areaGroupData = areaGroupData;
    }

    public byte[] getUserGroupData() {
        return userGroupData;
    }

    public void setUserGroupData(byte[] userGroupData) {
        this.userGroupData = userGroupData;
    }

    public byte[] getDoorGroupData() {
        return doorGroupData;
    }

    public void setDoorGroupData(byte[] doorGroupData) {
        this.doorGroupData = doorGroupData;
    }

    public byte[] getOutputGroupData() {
        return outputGroupData;
    }

    public void setOutputGroupData(byte[] outputGroupData) {
        this.outputGroupData = outputGroupData;
    }

    public byte[] getPointGroupData() {
        return pointGroupData;
    }

    public void setPointGroupData(byte[] pointGroupData) {
        this.pointGroupData = pointGroupData;
    }

    public Boolean getAreasChanged() {
        return areasChanged;
    }

    public void setAreasChanged(Boolean areasChanged) {
        this.areasChanged = areasChanged;
    }

    public Boolean getAreasSynced() {
        return areasSynced;
    }

    public void setAreasSynced(Boolean areasSynced) {
        this.areasSynced = areasSynced;
    }

    public Boolean getUsersChanged() {
        return usersChanged;
    }

    public void setUsersChanged(Boolean usersChanged) {
        this.usersChanged = usersChanged;
    }

    public Boolean getDoorsChanged() {
        return doorsChanged;
    }

    public void setDoorsChanged(Boolean doorsChanged) {
        this.doorsChanged = doorsChanged;
    }

    public Boolean getDoorsSynced() {
        return doorsSynced;
    }

    public void setDoorsSynced(Boolean doorsSynced) {
        this.doorsSynced = doorsSynced;
    }

    public Boolean getOutputsChanged() {
        return outputsChanged;
    }

    public void setOutputsChanged(Boolean outputsChanged) {
        this.outputsChanged = outputsChanged;
    }

    public Boolean getOutputsSynced() {
        return outputsSynced;
    }

    public void setOutputsSynced(Boolean outputsSynced) {
        this.outputsSynced = outputsSynced;
    }

    public Boolean getPointsChanged() {
        return pointsChanged;
    }

    public void setPointsChanged(Boolean pointsChanged) {
        this.pointsChanged = pointsChanged;
    }

    public Boolean getPointsSynced() {
        return pointsSynced;
    }

    public void setPointsSynced(Boolean pointsSynced) {
        this.pointsSynced = pointsSynced;
    }

    public Boolean getRemoteAccess() {
        return remoteAccess;
    }

    public void setRemoteAccess(Boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    public Boolean getAlwaysRequirePIN() {
        return alwaysRequirePIN;
    }

    public void setAlwaysRequirePIN(Boolean alwaysRequirePIN) {
        this.alwaysRequirePIN = alwaysRequirePIN;
    }

    public Boolean getConfirmStateChange() {
        return confirmStateChange;
    }

    public void setConfirmStateChange(Boolean confirmStateChange) {
        this.confirmStateChange = confirmStateChange;
    }

    public Boolean getOutputsEnabled() {
        return outputsEnabled;
    }

    public void setOutputsEnabled(Boolean outputsEnabled) {
        this.outputsEnabled = outputsEnabled;
    }

    public Boolean getDoorsEnabled() {
        return doorsEnabled;
    }

    public void setDoorsEnabled(Boolean doorsEnabled) {
        this.doorsEnabled = doorsEnabled;
    }

    public Boolean getHistoryEnabled() {
        return historyEnabled;
    }

    public void setHistoryEnabled(Boolean historyEnabled) {
        this.historyEnabled = historyEnabled;
    }

    public Boolean getPanicEnabled() {
        return panicEnabled;
    }

    public void setPanicEnabled(Boolean panicEnabled) {
        this.panicEnabled = panicEnabled;
    }

    public Boolean getZoneBypassEnabled() {
        return zoneBypassEnabled;
    }

    public void setZoneBypassEnabled(Boolean zoneBypassEnabled) {
        this.zoneBypassEnabled = zoneBypassEnabled;
    }

    public Boolean getExtendedPanic() {
        return extendedPanic;
    }

    public void setExtendedPanic(Boolean extendedPanic) {
        this.extendedPanic = extendedPanic;
    }

    public Integer getUniversalExpanderMask() {
        return universalExpanderMask;
    }

    public void setUniversalExpanderMask(Integer universalExpanderMask) {
        this.universalExpanderMask = universalExpanderMask;
    }

    public Integer getOutputExpanderMask() {
        return outputExpanderMask;
    }

    public void setOutputExpanderMask(Integer outputExpanderMask) {
        this.outputExpanderMask = outputExpanderMask;
    }

    public Integer getOutputCount() {
        return outputCount;
    }

    public void setOutputCount(Integer outputCount) {
        this.outputCount = outputCount;
    }

    public Integer getZoneCount() {
        return zoneCount;
    }

    public void setZoneCount(Integer zoneCount) {
        this.zoneCount = zoneCount;
    }

    public Integer getPowerSupplyMask() {
        return powerSupplyMask;
    }

    public void setPowerSupplyMask(Integer powerSupplyMask) {
        this.powerSupplyMask = powerSupplyMask;
    }

    public Boolean getStatusCheckEnabled() {
        return statusCheckEnabled;
    }

    public void setStatusCheckEnabled(Boolean statusCheckEnabled) {
        this.statusCheckEnabled = statusCheckEnabled;
    }

    public Boolean getStatusChanged() {
        return statusChanged;
    }

    public void setStatusChanged(Boolean statusChanged) {
        this.statusChanged = statusChanged;
    }

    public Integer getCountX() {
        return countX;
    }

    public void setCountX(Integer countX) {
        this.countX = countX;
    }

    public Integer getCountP() {
        return countP;
    }

    public void setCountP(Integer countP) {
        this.countP = countP;
    }

    public Integer getCountR() {
        return countR;
    }

    public void setCountR(Integer countR) {
        this.countR = countR;
    }

    public Integer getCountT() {
        return countT;
    }

    public void setCountT(Integer countT) {
        this.countT = countT;
    }

    public Integer getCountV() {
        return countV;
    }

    public void setCountV(Integer countV) {
        this.countV = countV;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTagLine() {
        return tagLine;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public Boolean getFlagM1() {
        return flagM1;
    }

    public void setFlagM1(Boolean flagM1) {
        this.flagM1 = flagM1;
    }

    public Integer getServer() {
        return server;
    }

    public void setServer(Integer server) {
        this.server = server;
    }

    public Boolean getHasNewMessages() {
        return hasNewMessages;
    }

    public void setHasNewMessages(Boolean hasNewMessages) {
        this.hasNewMessages = hasNewMessages;
    }

    public Boolean getRegisteredOnMyalarmPns() {
        return registeredOnMyalarmPns;
    }

    public void setRegisteredOnMyalarmPns(Boolean registeredOnMyalarmPns) {
        this.registeredOnMyalarmPns = registeredOnMyalarmPns;
    }

    public Boolean getHasAlarmMessage() {
        return hasAlarmMessage;
    }

    public void setHasAlarmMessage(Boolean hasAlarmMessage) {
        this.hasAlarmMessage = hasAlarmMessage;
    }

    public Boolean getFingerprintAuthentication() {
        return fingerprintAuthentication;
    }

    public void setFingerprintAuthentication(Boolean fingerprintAuthentication) {
        this.fingerprintAuthentication = fingerprintAuthentication;
    }

    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(Integer firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Boolean getSiteShortcuts() {
        return siteShortcuts;
    }

    public void setSiteShortcuts(Boolean siteShortcuts) {
        this.siteShortcuts = siteShortcuts;
    }

    public String getFirmwareVersionDisplay() {
        return firmwareVersionDisplay;
    }

    public void setFirmwareVersionDisplay(String firmwareVersionDisplay) {
        this.firmwareVersionDisplay = firmwareVersionDisplay;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Integer getUserFailedPinAttempts() {
        return userFailedPinAttempts;
    }

    public void setUserFailedPinAttempts(Integer userFailedPinAttempts) {
        this.userFailedPinAttempts = userFailedPinAttempts;
    }

    public String getUserLockedOutTil() {
        return userLockedOutTil;
    }

    public void setUserLockedOutTil(String userLockedOutTil) {
        this.userLockedOutTil = userLockedOutTil;
    }

    /**
     * To-many relationship, resolved on first access (and after resetAreas) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Area> getAreas() {
        // Example: on the first call areas is null and a session is bound, so
        // AreaDao.findBySiteId(id) runs and its list is cached. A second call returns that same
        // list with no query, and after resetAreas the next call queries again. The outer null
        // test runs without the lock, so two threads may both query.
        if (areas == null) {
            final DaoSession daoSession = this.daoSession;
            // Checked only when a query is needed, so a detached entity still returns a list
            // cached earlier.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AreaDao targetDao = daoSession.getAreaDao();
            List<Area> areasNew = targetDao.findBySiteId(id);
            synchronized (this) {
                // Rechecked under the lock so that, if another thread stored a list meanwhile,
                // that first list is kept and this query's result is dropped.
                if (areas == null) {
                    areas = areasNew;
                }
            }
        }
        // Returns the cached instance itself. Changes a caller makes to it are seen by every later
        // caller, but nothing here writes them to the database.
        return areas;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetAreas() {
        // Only drops the reference. Lists already handed out are not refreshed, and the database
        // is untouched.
        areas = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetZones) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Zone> getZones() {
        // Same lazy load-and-cache steps as getAreas, asking ZoneDao for the rows of this id.
        if (zones == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ZoneDao targetDao = daoSession.getZoneDao();
            List<Zone> zonesNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (zones == null) {
                    zones = zonesNew;
                }
            }
        }
        return zones;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetZones() {
        // Drops the cached zone list so the next getZones queries ZoneDao again; callers holding
        // the old list keep stale rows.
        zones = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetDoors) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Door> getDoors() {
        // Same steps as getAreas through DoorDao. Each Door returned has its database id in id,
        // which is what a Shortcut stores.
        if (doors == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DoorDao targetDao = daoSession.getDoorDao();
            List<Door> doorsNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (doors == null) {
                    doors = doorsNew;
                }
            }
        }
        return doors;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetDoors() {
        // Drops the cached door list; the next getDoors needs a bound session to reload.
        doors = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetOutputs) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Output> getOutputs() {
        // Same steps as getAreas through OutputDao.
        if (outputs == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OutputDao targetDao = daoSession.getOutputDao();
            List<Output> outputsNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (outputs == null) {
                    outputs = outputsNew;
                }
            }
        }
        return outputs;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetOutputs() {
        // Drops the cached output list so the next getOutputs queries again.
        outputs = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetKeypads) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Keypad> getKeypads() {
        // Same steps as getAreas through KeypadDao.
        if (keypads == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            KeypadDao targetDao = daoSession.getKeypadDao();
            List<Keypad> keypadsNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (keypads == null) {
                    keypads = keypadsNew;
                }
            }
        }
        return keypads;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetKeypads() {
        // Drops the cached keypad list; already returned lists stay unchanged.
        keypads = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetLogRecords) and kept in
     * memory; callers may add to the returned list.
     */
    public List<LogRecord> getLogRecords() {
        // Same steps as getAreas through LogRecordDao. The whole result is held in memory until
        // resetLogRecords is called.
        if (logRecords == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LogRecordDao targetDao = daoSession.getLogRecordDao();
            List<LogRecord> logRecordsNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (logRecords == null) {
                    logRecords = logRecordsNew;
                }
            }
        }
        return logRecords;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetLogRecords() {
        // Drops the cached history list so the next getLogRecords queries again.
        logRecords = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetTroubles) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Trouble> getTroubles() {
        // Same steps as getAreas through TroubleDao.
        if (troubles == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TroubleDao targetDao = daoSession.getTroubleDao();
            List<Trouble> troublesNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (troubles == null) {
                    troubles = troublesNew;
                }
            }
        }
        return troubles;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetTroubles() {
        // Drops the cached trouble list; the next getTroubles reloads it.
        troubles = null;
    }

    /**
     * To-many relationship, resolved on first access (and after resetMessages) and kept in
     * memory; callers may add to the returned list.
     */
    public List<Message> getMessages() {
        // Same steps as getAreas through MessageDao. The hasNewMessages flag is separate and is
        // not updated by loading.
        if (messages == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<Message> messagesNew = targetDao.findBySiteId(id);
            synchronized (this) {
                if (messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call query for a fresh result. */
    public synchronized void resetMessages() {
        // Drops the cached message list so the next getMessages queries again.
        messages = null;
    }

    /** Called by SiteDao when the entity is attached to the session. */
    public void __setDaoSession(DaoSession daoSession) {
        // Replaces any earlier session without clearing the cached lists, so lists loaded through
        // the old session stay until each one is reset.
        this.daoSession = daoSession;
    }
}
