/*
 * Maps Area objects to and from rows of the AREA SQLite table through greenDAO's AbstractDao, with
 * a Long key in the _id column. createTable and dropTable manage the table itself. The two
 * bindValues methods write all 45 fields into a prepared statement by 1-based index, and the two
 * readEntity methods rebuild or refill an Area from a cursor at a column offset, so the column
 * order, bind indexes and cursor positions must all agree with the Properties positions. Nullable
 * fields are left unbound when null and come back as null, while siteID is always written and
 * read. findBySiteId builds one shared SITE_ID query on first use and reuses it on later calls,
 * and attachEntity hands the session to each entity that is attached.
 */
package au.com.caltezo.ifob_control;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import app.sitedata.Area;
import app.sitedata.DaoSession;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The Long key type matches the Id property. AbstractDao does the inserts, loads and updates and
 * calls the overrides below to turn an Area into statement bindings and a cursor row back into an
 * Area.
 */
public class AreaDao extends AbstractDao<Area, Long> {

    /**
     * createTable and dropTable repeat the literal name "AREA" instead of using this constant, so
     * renaming the table means changing all three places.
     */
    public static final String TABLENAME = "AREA";

    /**
     * Properties of entity Area.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each first argument is the column's position. It must equal the column's place in
         * createTable, the bind index in the two bindValues methods minus one, and the cursor
         * offset read in readEntity. Id is the only entry marked true and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each Boolean property maps to an INTEGER column that holds 1 or 0, or NULL when the
         * field is null. All Boolean fields share that encoding in bindValues and readEntity.
         */
        public final static Property AlarmMemory = new Property(1, Boolean.class, "alarmMemory", false, "ALARM_MEMORY");
        /**
         * Integer properties such as this one and AreaState are bound with bindLong and read back
         * with getInt.
         */
        public final static Property AreaID = new Property(2, Integer.class, "areaID", false, "AREA_ID");
        /**
         * The three name properties are the only String ones. They map to TEXT columns, are bound
         * with bindString and read with getString.
         */
        public final static Property AreaName = new Property(3, String.class, "areaName", false, "AREA_NAME");
        public final static Property AreaPart1Name = new Property(4, String.class, "areaPart1Name", false, "AREA_PART1_NAME");
        public final static Property AreaPart2Name = new Property(5, String.class, "areaPart2Name", false, "AREA_PART2_NAME");
        public final static Property AreaState = new Property(6, Integer.class, "areaState", false, "AREA_STATE");
        public final static Property AudibleAlarm = new Property(7, Boolean.class, "audibleAlarm", false, "AUDIBLE_ALARM");
        public final static Property AudibleMemory = new Property(8, Boolean.class, "audibleMemory", false, "AUDIBLE_MEMORY");
        public final static Property BurglaryAlarm = new Property(9, Boolean.class, "burglaryAlarm", false, "BURGLARY_ALARM");
        public final static Property BurglaryAlarmMemory = new Property(10, Boolean.class, "burglaryAlarmMemory", false, "BURGLARY_ALARM_MEMORY");
        public final static Property BypassStatus = new Property(11, Boolean.class, "bypassStatus", false, "BYPASS_STATUS");
        /**
         * Short properties share the INTEGER column type with the Booleans. They differ only in
         * readEntity, which keeps the getShort value as a number instead of comparing it with
         * zero.
         */
        public final static Property ChimesZonesNotReady = new Property(12, Short.class, "chimesZonesNotReady", false, "CHIMES_ZONES_NOT_READY");
        public final static Property CodepadAlarm = new Property(13, Boolean.class, "codepadAlarm", false, "CODEPAD_ALARM");
        public final static Property CodepadAlarmMemory = new Property(14, Boolean.class, "codepadAlarmMemory", false, "CODEPAD_ALARM_MEMORY");
        /**
         * Both Date properties map to INTEGER columns that hold epoch milliseconds, not to a text
         * date format.
         */
        public final static Property DateLastAlarm = new Property(15, java.util.Date.class, "dateLastAlarm", false, "DATE_LAST_ALARM");
        public final static Property DateLastArmed = new Property(16, java.util.Date.class, "dateLastArmed", false, "DATE_LAST_ARMED");
        public final static Property DeadmanAlarm = new Property(17, Boolean.class, "deadmanAlarm", false, "DEADMAN_ALARM");
        public final static Property DoorAlarm = new Property(18, Boolean.class, "doorAlarm", false, "DOOR_ALARM");
        public final static Property DoorAlarmMemory = new Property(19, Boolean.class, "doorAlarmMemory", false, "DOOR_ALARM_MEMORY");
        public final static Property EntryTiming = new Property(20, Boolean.class, "entryTiming", false, "ENTRY_TIMING");
        public final static Property ExitTiming = new Property(21, Boolean.class, "exitTiming", false, "EXIT_TIMING");
        public final static Property FireAlarm = new Property(22, Boolean.class, "fireAlarm", false, "FIRE_ALARM");
        public final static Property FireAlarmMemory = new Property(23, Boolean.class, "fireAlarmMemory", false, "FIRE_ALARM_MEMORY");
        public final static Property InAlarm = new Property(24, Boolean.class, "inAlarm", false, "IN_ALARM");
        public final static Property InUse = new Property(25, Boolean.class, "inUse", false, "IN_USE");
        public final static Property OutputAlarm = new Property(26, Boolean.class, "outputAlarm", false, "OUTPUT_ALARM");
        public final static Property MedicalAlarm = new Property(27, Boolean.class, "medicalAlarm", false, "MEDICAL_ALARM");
        public final static Property PanicAlarm = new Property(28, Boolean.class, "panicAlarm", false, "PANIC_ALARM");
        public final static Property PreArming = new Property(29, Boolean.class, "preArming", false, "PRE_ARMING");
        public final static Property SilentAlarm = new Property(30, Boolean.class, "silentAlarm", false, "SILENT_ALARM");
        /**
         * This is the only byte[] property and the only BLOB column. It is bound with bindBlob and
         * read with getBlob.
         */
        public final static Property StatusCheckSum = new Property(31, byte[].class, "statusCheckSum", false, "STATUS_CHECK_SUM");
        public final static Property TelcoAlarm = new Property(32, Boolean.class, "telcoAlarm", false, "TELCO_ALARM");
        public final static Property UserAlarm = new Property(33, Boolean.class, "userAlarm", false, "USER_ALARM");
        public final static Property WeeklyTestDue = new Property(34, Boolean.class, "weeklyTestDue", false, "WEEKLY_TEST_DUE");
        public final static Property ZoneAlarm = new Property(35, Boolean.class, "zoneAlarm", false, "ZONE_ALARM");
        public final static Property ZonesAutoBypassed = new Property(36, Short.class, "zonesAutoBypassed", false, "ZONES_AUTO_BYPASSED");
        public final static Property ZonesBypassed = new Property(37, Short.class, "zonesBypassed", false, "ZONES_BYPASSED");
        public final static Property ZonesInSensorWatch = new Property(38, Short.class, "zonesInSensorWatch", false, "ZONES_IN_SENSOR_WATCH");
        public final static Property ZonesNotReady = new Property(39, Short.class, "zonesNotReady", false, "ZONES_NOT_READY");
        public final static Property ZonesNotReadyToArmInPart1 = new Property(40, Short.class, "zonesNotReadyToArmInPart1", false, "ZONES_NOT_READY_TO_ARM_IN_PART1");
        public final static Property ZonesNotReadyToArmInPart2 = new Property(41, Short.class, "zonesNotReadyToArmInPart2", false, "ZONES_NOT_READY_TO_ARM_IN_PART2");
        public final static Property Part1Programmed = new Property(42, Boolean.class, "part1Programmed", false, "PART1_PROGRAMMED");
        public final static Property Part2Programmed = new Property(43, Boolean.class, "part2Programmed", false, "PART2_PROGRAMMED");
        /**
         * SiteID is the only property declared with the primitive long.class instead of a wrapper
         * type. This matches its NOT NULL column, its unconditional bind at index 45 and its read
         * without an isNull check. findBySiteId filters on this property.
         */
        public final static Property SiteID = new Property(44, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Kept so attachEntity can hand it to each Area; the superclass receives it separately in the
     * constructor.
     */
    private DaoSession daoSession;

    /**
     * Null until the first findBySiteId call. After that it holds the one built query, which every
     * later call reuses. It is only assigned inside the synchronized block.
     */
    private Query<Area> siteIdQuery;

    /**
     * The session is stored here before any entity can be attached, so attachEntity never runs
     * while the field is still null.
     */
    public AreaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "AREA", so running
        // it against an existing table does nothing. With false, an existing table makes execSQL
        // fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here sets positions 0 to 44, which readEntity reads as offset plus
        // position. Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns a key when
        // _id is left NULL on insert. SITE_ID is the only column with a NOT NULL constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"AREA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ALARM_MEMORY\" INTEGER," + // 1: alarmMemory
                "\"AREA_ID\" INTEGER," + // 2: areaID
                "\"AREA_NAME\" TEXT," + // 3: areaName
                "\"AREA_PART1_NAME\" TEXT," + // 4: areaPart1Name
                "\"AREA_PART2_NAME\" TEXT," + // 5: areaPart2Name
                "\"AREA_STATE\" INTEGER," + // 6: areaState
                "\"AUDIBLE_ALARM\" INTEGER," + // 7: audibleAlarm
                "\"AUDIBLE_MEMORY\" INTEGER," + // 8: audibleMemory
                "\"BURGLARY_ALARM\" INTEGER," + // 9: burglaryAlarm
                "\"BURGLARY_ALARM_MEMORY\" INTEGER," + // 10: burglaryAlarmMemory
                "\"BYPASS_STATUS\" INTEGER," + // 11: bypassStatus
                "\"CHIMES_ZONES_NOT_READY\" INTEGER," + // 12: chimesZonesNotReady
                "\"CODEPAD_ALARM\" INTEGER," + // 13: codepadAlarm
                "\"CODEPAD_ALARM_MEMORY\" INTEGER," + // 14: codepadAlarmMemory
                "\"DATE_LAST_ALARM\" INTEGER," + // 15: dateLastAlarm
                "\"DATE_LAST_ARMED\" INTEGER," + // 16: dateLastArmed
                "\"DEADMAN_ALARM\" INTEGER," + // 17: deadmanAlarm
                "\"DOOR_ALARM\" INTEGER," + // 18: doorAlarm
                "\"DOOR_ALARM_MEMORY\" INTEGER," + // 19: doorAlarmMemory
                "\"ENTRY_TIMING\" INTEGER," + // 20: entryTiming
                "\"EXIT_TIMING\" INTEGER," + // 21: exitTiming
                "\"FIRE_ALARM\" INTEGER," + // 22: fireAlarm
                "\"FIRE_ALARM_MEMORY\" INTEGER," + // 23: fireAlarmMemory
                "\"IN_ALARM\" INTEGER," + // 24: inAlarm
                "\"IN_USE\" INTEGER," + // 25: inUse
                "\"OUTPUT_ALARM\" INTEGER," + // 26: outputAlarm
                "\"MEDICAL_ALARM\" INTEGER," + // 27: medicalAlarm
                "\"PANIC_ALARM\" INTEGER," + // 28: panicAlarm
                "\"PRE_ARMING\" INTEGER," + // 29: preArming
                "\"SILENT_ALARM\" INTEGER," + // 30: silentAlarm
                "\"STATUS_CHECK_SUM\" BLOB," + // 31: statusCheckSum
                "\"TELCO_ALARM\" INTEGER," + // 32: telcoAlarm
                "\"USER_ALARM\" INTEGER," + // 33: userAlarm
                "\"WEEKLY_TEST_DUE\" INTEGER," + // 34: weeklyTestDue
                "\"ZONE_ALARM\" INTEGER," + // 35: zoneAlarm
                "\"ZONES_AUTO_BYPASSED\" INTEGER," + // 36: zonesAutoBypassed
                "\"ZONES_BYPASSED\" INTEGER," + // 37: zonesBypassed
                "\"ZONES_IN_SENSOR_WATCH\" INTEGER," + // 38: zonesInSensorWatch
                "\"ZONES_NOT_READY\" INTEGER," + // 39: zonesNotReady
                "\"ZONES_NOT_READY_TO_ARM_IN_PART1\" INTEGER," + // 40: zonesNotReadyToArmInPart1
                "\"ZONES_NOT_READY_TO_ARM_IN_PART2\" INTEGER," + // 41: zonesNotReadyToArmInPart2
                "\"PART1_PROGRAMMED\" INTEGER," + // 42: part1Programmed
                "\"PART2_PROGRAMMED\" INTEGER," + // 43: part2Programmed
                "\"SITE_ID\" INTEGER NOT NULL );"); // 44: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For example, ifExists true produces DROP TABLE IF EXISTS "AREA", which succeeds when the
        // table is missing. With false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AREA\"";
        db.execSQL(sql);
    }

    /**
     * Returns the areas belonging to the given site.
     */
    public List<Area> findBySiteId(long siteID) {
        // The lock stops two threads that call at the same time from both finding siteIdQuery null
        // and each building and assigning their own query.
        synchronized (this) {
            if (siteIdQuery == null) {
                // queryBuilder() comes from AbstractDao and starts a query over the AREA table
                // that returns Area entities.
                QueryBuilder<Area> queryBuilder = queryBuilder();
                // The SiteID condition is built once with null. Each call then passes its own id
                // at position 0 of the query taken from siteIdQuery.forCurrentThread(), so one
                // built query serves every site.
                queryBuilder.where(Properties.SiteID.eq(null));
                // build() turns the builder into a Query whose single parameter can be changed
                // later without rebuilding the SQL.
                siteIdQuery = queryBuilder.build();
            }
        }

        // This runs outside the lock. Each call works on the result of forCurrentThread() and sets
        // its own id there, rather than setting it on the shared siteIdQuery.
        Query<Area> query = siteIdQuery.forCurrentThread();
        // Index 0 is the only parameter, because the where clause holds one condition. For
        // example, findBySiteId(7) runs the query with SITE_ID equal to 7. A site with no areas
        // gives an empty result, not null.
        query.setParameter(0, siteID);

        // list() runs the query and turns each matching row into an Area through readEntity.
        return query.list();
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Area entity) {
        // The statement is reused from one entity to the next, so bindings must be cleared first.
        // Without this, a field skipped below because it is null would keep the previous entity's
        // value instead of being written as NULL.
        stmt.clearBindings();

        // A null id leaves index 1 unbound, so _id is NULL on insert and SQLite assigns the key.
        // updateKeyAfterInsert then copies that key back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Boolean alarmMemory = entity.getAlarmMemory();
        if (alarmMemory != null) {
            // Booleans are stored as 1 or 0. readEntity reads them back with getShort and treats
            // any nonzero value as true, so a stored 2 would also read as true.
            stmt.bindLong(2, alarmMemory ? 1L : 0L);
        }

        // The Integer is unboxed and widened to long, so every int value is stored exactly.
        Integer areaID = entity.getAreaID();
        if (areaID != null) {
            stmt.bindLong(3, areaID);
        }

        // A null name leaves the column NULL. readEntity turns that NULL back into a null field,
        // not an empty string.
        String areaName = entity.getAreaName();
        if (areaName != null) {
            stmt.bindString(4, areaName);
        }

        String areaPart1Name = entity.getAreaPart1Name();
        if (areaPart1Name != null) {
            stmt.bindString(5, areaPart1Name);
        }

        String areaPart2Name = entity.getAreaPart2Name();
        if (areaPart2Name != null) {
            stmt.bindString(6, areaPart2Name);
        }

        Integer areaState = entity.getAreaState();
        if (areaState != null) {
            stmt.bindLong(7, areaState);
        }

        Boolean audibleAlarm = entity.getAudibleAlarm();
        if (audibleAlarm != null) {
            stmt.bindLong(8, audibleAlarm ? 1L : 0L);
        }

        Boolean audibleMemory = entity.getAudibleMemory();
        if (audibleMemory != null) {
            stmt.bindLong(9, audibleMemory ? 1L : 0L);
        }

        Boolean burglaryAlarm = entity.getBurglaryAlarm();
        if (burglaryAlarm != null) {
            stmt.bindLong(10, burglaryAlarm ? 1L : 0L);
        }

        Boolean burglaryAlarmMemory = entity.getBurglaryAlarmMemory();
        if (burglaryAlarmMemory != null) {
            stmt.bindLong(11, burglaryAlarmMemory ? 1L : 0L);
        }

        Boolean bypassStatus = entity.getBypassStatus();
        if (bypassStatus != null) {
            stmt.bindLong(12, bypassStatus ? 1L : 0L);
        }

        Short chimesZonesNotReady = entity.getChimesZonesNotReady();
        if (chimesZonesNotReady != null) {
            // The Short is widened to long for binding and read back in readEntity with getShort.
            // It therefore comes back unchanged for any value in the short range.
            stmt.bindLong(13, chimesZonesNotReady);
        }

        Boolean codepadAlarm = entity.getCodepadAlarm();
        if (codepadAlarm != null) {
            stmt.bindLong(14, codepadAlarm ? 1L : 0L);
        }

        Boolean codepadAlarmMemory = entity.getCodepadAlarmMemory();
        if (codepadAlarmMemory != null) {
            stmt.bindLong(15, codepadAlarmMemory ? 1L : 0L);
        }

        java.util.Date dateLastAlarm = entity.getDateLastAlarm();
        if (dateLastAlarm != null) {
            // Dates are stored as milliseconds since the epoch from getTime(), so no time zone is
            // kept. For example, a Date of 1500 ms is stored as 1500, and readEntity rebuilds the
            // same instant with new Date(1500).
            stmt.bindLong(16, dateLastAlarm.getTime());
        }

        // This uses the same millisecond encoding as dateLastAlarm, and readEntity rebuilds it
        // with new Date from the stored long.
        java.util.Date dateLastArmed = entity.getDateLastArmed();
        if (dateLastArmed != null) {
            stmt.bindLong(17, dateLastArmed.getTime());
        }

        Boolean deadmanAlarm = entity.getDeadmanAlarm();
        if (deadmanAlarm != null) {
            stmt.bindLong(18, deadmanAlarm ? 1L : 0L);
        }

        Boolean doorAlarm = entity.getDoorAlarm();
        if (doorAlarm != null) {
            stmt.bindLong(19, doorAlarm ? 1L : 0L);
        }

        Boolean doorAlarmMemory = entity.getDoorAlarmMemory();
        if (doorAlarmMemory != null) {
            stmt.bindLong(20, doorAlarmMemory ? 1L : 0L);
        }

        Boolean entryTiming = entity.getEntryTiming();
        if (entryTiming != null) {
            stmt.bindLong(21, entryTiming ? 1L : 0L);
        }

        Boolean exitTiming = entity.getExitTiming();
        if (exitTiming != null) {
            stmt.bindLong(22, exitTiming ? 1L : 0L);
        }

        Boolean fireAlarm = entity.getFireAlarm();
        if (fireAlarm != null) {
            stmt.bindLong(23, fireAlarm ? 1L : 0L);
        }

        Boolean fireAlarmMemory = entity.getFireAlarmMemory();
        if (fireAlarmMemory != null) {
            stmt.bindLong(24, fireAlarmMemory ? 1L : 0L);
        }

        Boolean inAlarm = entity.getInAlarm();
        if (inAlarm != null) {
            stmt.bindLong(25, inAlarm ? 1L : 0L);
        }

        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(26, inUse ? 1L : 0L);
        }

        Boolean outputAlarm = entity.getOutputAlarm();
        if (outputAlarm != null) {
            stmt.bindLong(27, outputAlarm ? 1L : 0L);
        }

        Boolean medicalAlarm = entity.getMedicalAlarm();
        if (medicalAlarm != null) {
            stmt.bindLong(28, medicalAlarm ? 1L : 0L);
        }

        Boolean panicAlarm = entity.getPanicAlarm();
        if (panicAlarm != null) {
            stmt.bindLong(29, panicAlarm ? 1L : 0L);
        }

        Boolean preArming = entity.getPreArming();
        if (preArming != null) {
            stmt.bindLong(30, preArming ? 1L : 0L);
        }

        Boolean silentAlarm = entity.getSilentAlarm();
        if (silentAlarm != null) {
            stmt.bindLong(31, silentAlarm ? 1L : 0L);
        }

        // The checksum is bound as a BLOB under the same null rule as the other fields. readEntity
        // reads it back with getBlob.
        byte[] statusCheckSum = entity.getStatusCheckSum();
        if (statusCheckSum != null) {
            stmt.bindBlob(32, statusCheckSum);
        }

        Boolean telcoAlarm = entity.getTelcoAlarm();
        if (telcoAlarm != null) {
            stmt.bindLong(33, telcoAlarm ? 1L : 0L);
        }

        Boolean userAlarm = entity.getUserAlarm();
        if (userAlarm != null) {
            stmt.bindLong(34, userAlarm ? 1L : 0L);
        }

        Boolean weeklyTestDue = entity.getWeeklyTestDue();
        if (weeklyTestDue != null) {
            stmt.bindLong(35, weeklyTestDue ? 1L : 0L);
        }

        Boolean zoneAlarm = entity.getZoneAlarm();
        if (zoneAlarm != null) {
            stmt.bindLong(36, zoneAlarm ? 1L : 0L);
        }

        // Like chimesZonesNotReady, the six zone Short fields that follow are widened to long, and
        // readEntity narrows them back with getShort.
        Short zonesAutoBypassed = entity.getZonesAutoBypassed();
        if (zonesAutoBypassed != null) {
            stmt.bindLong(37, zonesAutoBypassed);
        }

        Short zonesBypassed = entity.getZonesBypassed();
        if (zonesBypassed != null) {
            stmt.bindLong(38, zonesBypassed);
        }

        Short zonesInSensorWatch = entity.getZonesInSensorWatch();
        if (zonesInSensorWatch != null) {
            stmt.bindLong(39, zonesInSensorWatch);
        }

        Short zonesNotReady = entity.getZonesNotReady();
        if (zonesNotReady != null) {
            stmt.bindLong(40, zonesNotReady);
        }

        Short zonesNotReadyToArmInPart1 = entity.getZonesNotReadyToArmInPart1();
        if (zonesNotReadyToArmInPart1 != null) {
            stmt.bindLong(41, zonesNotReadyToArmInPart1);
        }

        Short zonesNotReadyToArmInPart2 = entity.getZonesNotReadyToArmInPart2();
        if (zonesNotReadyToArmInPart2 != null) {
            stmt.bindLong(42, zonesNotReadyToArmInPart2);
        }

        // Both part-programmed flags use the same 1 or 0 Boolean encoding as the alarm flags.
        Boolean part1Programmed = entity.getPart1Programmed();
        if (part1Programmed != null) {
            stmt.bindLong(43, part1Programmed ? 1L : 0L);
        }

        Boolean part2Programmed = entity.getPart2Programmed();
        if (part2Programmed != null) {
            stmt.bindLong(44, part2Programmed ? 1L : 0L);
        }
        // siteID comes from a primitive long, so there is no null check and index 45 is always
        // bound. This satisfies the NOT NULL constraint on SITE_ID.
        stmt.bindLong(45, entity.getSiteID());
    }

    /**
     * Same indexes and conversions as the SQLiteStatement version above, written against
     * greenDAO's DatabaseStatement wrapper. A change to any column has to be made in both methods,
     * or rows written through one statement type would differ from rows written through the other.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Area entity) {
        // The reason is the same as in the other overload: clearing stops a null field from
        // inheriting the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Booleans are written as 1 or 0 here too, so rows from either bindValues read back the
        // same way in readEntity.
        Boolean alarmMemory = entity.getAlarmMemory();
        if (alarmMemory != null) {
            stmt.bindLong(2, alarmMemory ? 1L : 0L);
        }

        Integer areaID = entity.getAreaID();
        if (areaID != null) {
            stmt.bindLong(3, areaID);
        }

        String areaName = entity.getAreaName();
        if (areaName != null) {
            stmt.bindString(4, areaName);
        }

        String areaPart1Name = entity.getAreaPart1Name();
        if (areaPart1Name != null) {
            stmt.bindString(5, areaPart1Name);
        }

        String areaPart2Name = entity.getAreaPart2Name();
        if (areaPart2Name != null) {
            stmt.bindString(6, areaPart2Name);
        }

        Integer areaState = entity.getAreaState();
        if (areaState != null) {
            stmt.bindLong(7, areaState);
        }

        Boolean audibleAlarm = entity.getAudibleAlarm();
        if (audibleAlarm != null) {
            stmt.bindLong(8, audibleAlarm ? 1L : 0L);
        }

        Boolean audibleMemory = entity.getAudibleMemory();
        if (audibleMemory != null) {
            stmt.bindLong(9, audibleMemory ? 1L : 0L);
        }

        Boolean burglaryAlarm = entity.getBurglaryAlarm();
        if (burglaryAlarm != null) {
            stmt.bindLong(10, burglaryAlarm ? 1L : 0L);
        }

        Boolean burglaryAlarmMemory = entity.getBurglaryAlarmMemory();
        if (burglaryAlarmMemory != null) {
            stmt.bindLong(11, burglaryAlarmMemory ? 1L : 0L);
        }

        Boolean bypassStatus = entity.getBypassStatus();
        if (bypassStatus != null) {
            stmt.bindLong(12, bypassStatus ? 1L : 0L);
        }

        Short chimesZonesNotReady = entity.getChimesZonesNotReady();
        if (chimesZonesNotReady != null) {
            stmt.bindLong(13, chimesZonesNotReady);
        }

        Boolean codepadAlarm = entity.getCodepadAlarm();
        if (codepadAlarm != null) {
            stmt.bindLong(14, codepadAlarm ? 1L : 0L);
        }

        Boolean codepadAlarmMemory = entity.getCodepadAlarmMemory();
        if (codepadAlarmMemory != null) {
            stmt.bindLong(15, codepadAlarmMemory ? 1L : 0L);
        }

        // Dates are stored as epoch milliseconds here as well, matching the other overload.
        java.util.Date dateLastAlarm = entity.getDateLastAlarm();
        if (dateLastAlarm != null) {
            stmt.bindLong(16, dateLastAlarm.getTime());
        }

        java.util.Date dateLastArmed = entity.getDateLastArmed();
        if (dateLastArmed != null) {
            stmt.bindLong(17, dateLastArmed.getTime());
        }

        Boolean deadmanAlarm = entity.getDeadmanAlarm();
        if (deadmanAlarm != null) {
            stmt.bindLong(18, deadmanAlarm ? 1L : 0L);
        }

        Boolean doorAlarm = entity.getDoorAlarm();
        if (doorAlarm != null) {
            stmt.bindLong(19, doorAlarm ? 1L : 0L);
        }

        Boolean doorAlarmMemory = entity.getDoorAlarmMemory();
        if (doorAlarmMemory != null) {
            stmt.bindLong(20, doorAlarmMemory ? 1L : 0L);
        }

        Boolean entryTiming = entity.getEntryTiming();
        if (entryTiming != null) {
            stmt.bindLong(21, entryTiming ? 1L : 0L);
        }

        Boolean exitTiming = entity.getExitTiming();
        if (exitTiming != null) {
            stmt.bindLong(22, exitTiming ? 1L : 0L);
        }

        Boolean fireAlarm = entity.getFireAlarm();
        if (fireAlarm != null) {
            stmt.bindLong(23, fireAlarm ? 1L : 0L);
        }

        Boolean fireAlarmMemory = entity.getFireAlarmMemory();
        if (fireAlarmMemory != null) {
            stmt.bindLong(24, fireAlarmMemory ? 1L : 0L);
        }

        Boolean inAlarm = entity.getInAlarm();
        if (inAlarm != null) {
            stmt.bindLong(25, inAlarm ? 1L : 0L);
        }

        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(26, inUse ? 1L : 0L);
        }

        Boolean outputAlarm = entity.getOutputAlarm();
        if (outputAlarm != null) {
            stmt.bindLong(27, outputAlarm ? 1L : 0L);
        }

        Boolean medicalAlarm = entity.getMedicalAlarm();
        if (medicalAlarm != null) {
            stmt.bindLong(28, medicalAlarm ? 1L : 0L);
        }

        Boolean panicAlarm = entity.getPanicAlarm();
        if (panicAlarm != null) {
            stmt.bindLong(29, panicAlarm ? 1L : 0L);
        }

        Boolean preArming = entity.getPreArming();
        if (preArming != null) {
            stmt.bindLong(30, preArming ? 1L : 0L);
        }

        Boolean silentAlarm = entity.getSilentAlarm();
        if (silentAlarm != null) {
            stmt.bindLong(31, silentAlarm ? 1L : 0L);
        }

        // The checksum is bound at index 32, the same as in the other overload, which matches
        // position 31 in Properties.
        byte[] statusCheckSum = entity.getStatusCheckSum();
        if (statusCheckSum != null) {
            stmt.bindBlob(32, statusCheckSum);
        }

        Boolean telcoAlarm = entity.getTelcoAlarm();
        if (telcoAlarm != null) {
            stmt.bindLong(33, telcoAlarm ? 1L : 0L);
        }

        Boolean userAlarm = entity.getUserAlarm();
        if (userAlarm != null) {
            stmt.bindLong(34, userAlarm ? 1L : 0L);
        }

        Boolean weeklyTestDue = entity.getWeeklyTestDue();
        if (weeklyTestDue != null) {
            stmt.bindLong(35, weeklyTestDue ? 1L : 0L);
        }

        Boolean zoneAlarm = entity.getZoneAlarm();
        if (zoneAlarm != null) {
            stmt.bindLong(36, zoneAlarm ? 1L : 0L);
        }

        Short zonesAutoBypassed = entity.getZonesAutoBypassed();
        if (zonesAutoBypassed != null) {
            stmt.bindLong(37, zonesAutoBypassed);
        }

        Short zonesBypassed = entity.getZonesBypassed();
        if (zonesBypassed != null) {
            stmt.bindLong(38, zonesBypassed);
        }

        Short zonesInSensorWatch = entity.getZonesInSensorWatch();
        if (zonesInSensorWatch != null) {
            stmt.bindLong(39, zonesInSensorWatch);
        }

        Short zonesNotReady = entity.getZonesNotReady();
        if (zonesNotReady != null) {
            stmt.bindLong(40, zonesNotReady);
        }

        Short zonesNotReadyToArmInPart1 = entity.getZonesNotReadyToArmInPart1();
        if (zonesNotReadyToArmInPart1 != null) {
            stmt.bindLong(41, zonesNotReadyToArmInPart1);
        }

        Short zonesNotReadyToArmInPart2 = entity.getZonesNotReadyToArmInPart2();
        if (zonesNotReadyToArmInPart2 != null) {
            stmt.bindLong(42, zonesNotReadyToArmInPart2);
        }

        Boolean part1Programmed = entity.getPart1Programmed();
        if (part1Programmed != null) {
            stmt.bindLong(43, part1Programmed ? 1L : 0L);
        }

        Boolean part2Programmed = entity.getPart2Programmed();
        if (part2Programmed != null) {
            stmt.bindLong(44, part2Programmed ? 1L : 0L);
        }
        // siteID is bound unconditionally here too, keeping SITE_ID non-null whichever statement
        // type greenDAO uses.
        stmt.bindLong(45, entity.getSiteID());
    }

    @Override
    protected final void attachEntity(Area entity) {
        // The superclass's attach step runs first, and only then is the session set on the entity.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset. It returns null when that column is NULL,
        // rather than a 0 key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Every column is read at offset plus its position. For example, with offset 3, id is read
     * from cursor column 3 and siteID from column 47.
     */
    @Override
    public Area readEntity(Cursor cursor, int offset) {
        // Every nullable column is checked with isNull first, so a NULL comes back as a null field
        // rather than as 0 or false. siteID, the last argument, is read without that check because
        // its column is NOT NULL and bindValues always binds it.
        Area entity = new Area( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // alarmMemory
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // areaID
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // areaName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // areaPart1Name
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // areaPart2Name
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // areaState
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // audibleAlarm
                cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // audibleMemory
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // burglaryAlarm
                cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // burglaryAlarmMemory
                cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // bypassStatus
                cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12), // chimesZonesNotReady
                cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // codepadAlarm
                cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // codepadAlarmMemory
                cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // dateLastAlarm
                cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)), // dateLastArmed
                cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // deadmanAlarm
                cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // doorAlarm
                cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // doorAlarmMemory
                cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // entryTiming
                cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // exitTiming
                cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // fireAlarm
                cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // fireAlarmMemory
                cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // inAlarm
                cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // inUse
                cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // outputAlarm
                cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // medicalAlarm
                cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // panicAlarm
                cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // preArming
                cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // silentAlarm
                cursor.isNull(offset + 31) ? null : cursor.getBlob(offset + 31), // statusCheckSum
                cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // telcoAlarm
                cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // userAlarm
                cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0, // weeklyTestDue
                cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // zoneAlarm
                cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36), // zonesAutoBypassed
                cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37), // zonesBypassed
                cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38), // zonesInSensorWatch
                cursor.isNull(offset + 39) ? null : cursor.getShort(offset + 39), // zonesNotReady
                cursor.isNull(offset + 40) ? null : cursor.getShort(offset + 40), // zonesNotReadyToArmInPart1
                cursor.isNull(offset + 41) ? null : cursor.getShort(offset + 41), // zonesNotReadyToArmInPart2
                cursor.isNull(offset + 42) ? null : cursor.getShort(offset + 42) != 0, // part1Programmed
                cursor.isNull(offset + 43) ? null : cursor.getShort(offset + 43) != 0, // part2Programmed
                cursor.getLong(offset + 44) // siteID
        );
        // The constructor arguments above follow the Properties order, so the Area constructor,
        // the column order and these cursor positions must change together.
        return entity;
    }

    /**
     * Fills an existing Area in place with the same conversions as the constructing readEntity.
     * Every field is overwritten, and a NULL column sets the field to null, so no earlier value
     * survives.
     */
    @Override
    public void readEntity(Cursor cursor, Area entity, int offset) {
        // The id is overwritten from the row as well, so the refilled entity takes the key of the
        // row being read.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAlarmMemory(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setAreaID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setAreaName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAreaPart1Name(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAreaPart2Name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAreaState(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setAudibleAlarm(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setAudibleMemory(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setBurglaryAlarm(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setBurglaryAlarmMemory(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        // Here too a Boolean is true for any nonzero stored value, so a stored 1 and a stored 2
        // both read as true.
        entity.setBypassStatus(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setChimesZonesNotReady(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12));
        entity.setCodepadAlarm(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setCodepadAlarmMemory(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        // The date is rebuilt from the stored milliseconds. A stored 1500 becomes new Date(1500),
        // the same instant that bindValues wrote.
        entity.setDateLastAlarm(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setDateLastArmed(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
        entity.setDeadmanAlarm(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setDoorAlarm(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setDoorAlarmMemory(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setEntryTiming(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setExitTiming(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setFireAlarm(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setFireAlarmMemory(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setInAlarm(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setInUse(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setOutputAlarm(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setMedicalAlarm(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setPanicAlarm(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setPreArming(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setSilentAlarm(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        // The checksum is assigned from getBlob like the other fields, under the same NULL-to-null
        // rule.
        entity.setStatusCheckSum(cursor.isNull(offset + 31) ? null : cursor.getBlob(offset + 31));
        entity.setTelcoAlarm(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setUserAlarm(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setWeeklyTestDue(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
        entity.setZoneAlarm(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setZonesAutoBypassed(cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36));
        entity.setZonesBypassed(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37));
        entity.setZonesInSensorWatch(cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38));
        entity.setZonesNotReady(cursor.isNull(offset + 39) ? null : cursor.getShort(offset + 39));
        entity.setZonesNotReadyToArmInPart1(cursor.isNull(offset + 40) ? null : cursor.getShort(offset + 40));
        entity.setZonesNotReadyToArmInPart2(cursor.isNull(offset + 41) ? null : cursor.getShort(offset + 41));
        entity.setPart1Programmed(cursor.isNull(offset + 42) ? null : cursor.getShort(offset + 42) != 0);
        entity.setPart2Programmed(cursor.isNull(offset + 43) ? null : cursor.getShort(offset + 43) != 0);
        // siteID is read without isNull and is set last, matching position 44 and the NOT NULL
        // column.
        entity.setSiteID(cursor.getLong(offset + 44));
    }

    @Override
    public boolean hasKey(Area entity) {
        // An Area with a null id counts as having no key, which is the state in which bindValues
        // leaves _id unbound for SQLite to assign.
        return entity.getId() != null;
    }

    @Override
    protected final Long updateKeyAfterInsert(Area entity, long rowId) {
        // Because _id is declared INTEGER PRIMARY KEY, it is SQLite's rowid, so the rowId returned
        // by the insert is the new _id. It is stored in the entity and returned as the key. For
        // example, the first insert into a newly created table gives rowId 1, and id becomes 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Area entity) {
        // A null entity gives a null key instead of throwing a NullPointerException.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // The result is a constant true that never depends on the entity or on the session.
        return true;
    }

}
