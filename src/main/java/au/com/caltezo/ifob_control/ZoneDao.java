/*
 * Stores and loads Zone entities in the SQLite table ZONE through greenDAO's AbstractDao, with one
 * column for each of 34 properties. createTable and dropTable manage the table. The two bindValues
 * overloads write an entity's fields to positional statement parameters, and the two readEntity
 * overloads turn a cursor row back into a Zone, either a new one or an existing one filled in
 * place. getKey, hasKey, readKey and updateKeyAfterInsert tie the entity's id to the _id row id,
 * which is copied into the entity after an insert. findBySiteId builds one query on first use,
 * keeps it in siteQuery under a lock on the DAO, and binds the site id on each call.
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

import app.sitedata.DaoSession;
import app.sitedata.Zone;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "ZONE".
 */
public class ZoneDao extends AbstractDao<Zone, Long> {

    /**
     * createTable and dropTable write the name "ZONE" into their SQL themselves rather than
     * reading this constant, so renaming the table means changing all three places.
     */
    public static final String TABLENAME = "ZONE";

    /**
     * Properties of entity Zone.<br/>
     * Used for queries and for referencing column names.
     */
    public static class Properties {
        /**
         * The first number of each entry is the column's position. It matches the column order in
         * createTable and the cursor offset read in readEntity, and it is one less than the bind
         * index in both bindValues. Reordering any of these without the others shifts values into
         * the wrong columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * ZoneID is a separate, nullable column from the _id primary key; only Id passes true as
         * the fourth argument, which is what marks a property as the primary key.
         */
        public final static Property ZoneID = new Property(1, Integer.class, "zoneID", false, "ZONE_ID");
        /**
         * Properties 2 to 19 and 30 hold Boolean values, but createTable declares their columns
         * INTEGER, so a row holds 1, 0 or NULL in them.
         */
        public final static Property DiallerLockout = new Property(2, Boolean.class, "diallerLockout", false, "DIALLER_LOCKOUT");
        public final static Property SensorTrouble = new Property(3, Boolean.class, "sensorTrouble", false, "SENSOR_TROUBLE");
        public final static Property ZoneTrouble = new Property(4, Boolean.class, "zoneTrouble", false, "ZONE_TROUBLE");
        public final static Property Missing = new Property(5, Boolean.class, "missing", false, "MISSING");
        public final static Property RfTamper = new Property(6, Boolean.class, "rfTamper", false, "RF_TAMPER");
        public final static Property InAlarm = new Property(7, Boolean.class, "inAlarm", false, "IN_ALARM");
        public final static Property AlarmMemory = new Property(8, Boolean.class, "alarmMemory", false, "ALARM_MEMORY");
        public final static Property StartedEntryTimer = new Property(9, Boolean.class, "startedEntryTimer", false, "STARTED_ENTRY_TIMER");
        public final static Property ExitMemory = new Property(10, Boolean.class, "exitMemory", false, "EXIT_MEMORY");
        public final static Property ServiceRequest = new Property(11, Boolean.class, "serviceRequest", false, "SERVICE_REQUEST");
        public final static Property TestOK = new Property(12, Boolean.class, "testOK", false, "TEST_OK");
        public final static Property RfZone = new Property(13, Boolean.class, "rfZone", false, "RF_ZONE");
        public final static Property SirenLockOut = new Property(14, Boolean.class, "sirenLockOut", false, "SIREN_LOCK_OUT");
        public final static Property SensorWatch = new Property(15, Boolean.class, "sensorWatch", false, "SENSOR_WATCH");
        public final static Property TestOnExitACK = new Property(16, Boolean.class, "testOnExitACK", false, "TEST_ON_EXIT_ACK");
        public final static Property RfChamberTrouble = new Property(17, Boolean.class, "rfChamberTrouble", false, "RF_CHAMBER_TROUBLE");
        public final static Property CanBeBypassed = new Property(18, Boolean.class, "canBeBypassed", false, "CAN_BE_BYPASSED");
        public final static Property LowBattery = new Property(19, Boolean.class, "lowBattery", false, "LOW_BATTERY");
        /**
         * Properties 20 to 26, 29 and 31 are Integer; they are bound with bindLong, which widens
         * them to long, and read back with getInt, so each keeps the same int value.
         */
        public final static Property SwingerCount = new Property(20, Integer.class, "swingerCount", false, "SWINGER_COUNT");
        public final static Property InputLocation = new Property(21, Integer.class, "inputLocation", false, "INPUT_LOCATION");
        public final static Property PulseCount = new Property(22, Integer.class, "pulseCount", false, "PULSE_COUNT");
        public final static Property PulseCountBreakTime = new Property(23, Integer.class, "pulseCountBreakTime", false, "PULSE_COUNT_BREAK_TIME");
        public final static Property ElectricalState = new Property(24, Integer.class, "electricalState", false, "ELECTRICAL_STATE");
        public final static Property InputState = new Property(25, Integer.class, "inputState", false, "INPUT_STATE");
        public final static Property Resistance = new Property(26, Integer.class, "resistance", false, "RESISTANCE");
        /**
         * ZONE_NAME is the only TEXT column; it is written with bindString and read with
         * getString.
         */
        public final static Property ZoneName = new Property(27, String.class, "zoneName", false, "ZONE_NAME");
        /**
         * STATUS_CHECK_SUM is the only BLOB column; its byte array is written with bindBlob and
         * read with getBlob.
         */
        public final static Property StatusCheckSum = new Property(28, byte[].class, "statusCheckSum", false, "STATUS_CHECK_SUM");
        public final static Property Status = new Property(29, Integer.class, "status", false, "STATUS");
        /**
         * Bypassed sits among the Integer properties but is a Boolean, so it uses the same 1 or 0
         * encoding as properties 2 to 19.
         */
        public final static Property Bypassed = new Property(30, Boolean.class, "bypassed", false, "BYPASSED");
        public final static Property PageNum = new Property(31, Integer.class, "pageNum", false, "PAGE_NUM");
        /**
         * AreaID and SiteID use primitive long because their columns are NOT NULL. readEntity reads
         * them with no null check, unlike every other field.
         */
        public final static Property AreaID = new Property(32, long.class, "areaID", false, "AREA_ID");
        /**
         * SITE_ID is the column that findBySiteId filters on.
         */
        public final static Property SiteID = new Property(33, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Null until the first findBySiteId call, which builds it and stores it here under
     * synchronized(this); it then serves every later call with a fresh site id parameter.
     */
    private Query<Zone> siteQuery;

    /**
     * Passes the config and session to AbstractDao; this class adds no other state except
     * siteQuery, which starts as null.
     */
    public ZoneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite picks the id when an insert
        // leaves it NULL and does not reuse ids of deleted rows; only AREA_ID and SITE_ID reject
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ZONE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ZONE_ID\" INTEGER," + // 1: zoneID
                "\"DIALLER_LOCKOUT\" INTEGER," + // 2: diallerLockout
                "\"SENSOR_TROUBLE\" INTEGER," + // 3: sensorTrouble
                "\"ZONE_TROUBLE\" INTEGER," + // 4: zoneTrouble
                "\"MISSING\" INTEGER," + // 5: missing
                "\"RF_TAMPER\" INTEGER," + // 6: rfTamper
                "\"IN_ALARM\" INTEGER," + // 7: inAlarm
                "\"ALARM_MEMORY\" INTEGER," + // 8: alarmMemory
                "\"STARTED_ENTRY_TIMER\" INTEGER," + // 9: startedEntryTimer
                "\"EXIT_MEMORY\" INTEGER," + // 10: exitMemory
                "\"SERVICE_REQUEST\" INTEGER," + // 11: serviceRequest
                "\"TEST_OK\" INTEGER," + // 12: testOK
                "\"RF_ZONE\" INTEGER," + // 13: rfZone
                "\"SIREN_LOCK_OUT\" INTEGER," + // 14: sirenLockOut
                "\"SENSOR_WATCH\" INTEGER," + // 15: sensorWatch
                "\"TEST_ON_EXIT_ACK\" INTEGER," + // 16: testOnExitACK
                "\"RF_CHAMBER_TROUBLE\" INTEGER," + // 17: rfChamberTrouble
                "\"CAN_BE_BYPASSED\" INTEGER," + // 18: canBeBypassed
                "\"LOW_BATTERY\" INTEGER," + // 19: lowBattery
                "\"SWINGER_COUNT\" INTEGER," + // 20: swingerCount
                "\"INPUT_LOCATION\" INTEGER," + // 21: inputLocation
                "\"PULSE_COUNT\" INTEGER," + // 22: pulseCount
                "\"PULSE_COUNT_BREAK_TIME\" INTEGER," + // 23: pulseCountBreakTime
                "\"ELECTRICAL_STATE\" INTEGER," + // 24: electricalState
                "\"INPUT_STATE\" INTEGER," + // 25: inputState
                "\"RESISTANCE\" INTEGER," + // 26: resistance
                "\"ZONE_NAME\" TEXT," + // 27: zoneName
                "\"STATUS_CHECK_SUM\" BLOB," + // 28: statusCheckSum
                "\"STATUS\" INTEGER," + // 29: status
                "\"BYPASSED\" INTEGER," + // 30: bypassed
                "\"PAGE_NUM\" INTEGER," + // 31: pageNum
                "\"AREA_ID\" INTEGER NOT NULL ," + // 32: areaID
                "\"SITE_ID\" INTEGER NOT NULL );"); // 33: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there fails with an SQL error instead
        // of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ZONE\"";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement; null values stay unbound. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Zone entity) {
        // The statement can be reused for many entities, so old bindings are cleared first: if the
        // last zone had a name and this one has null, without this call the old name would be
        // written for this zone.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite assigns a new row id on insert, and
        // updateKeyAfterInsert then copies that id into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // A null zoneID stays unbound and is stored as NULL, not as 0, so readEntity can tell a
        // missing value from a real zero.
        Integer zoneID = entity.getZoneID();
        if (zoneID != null) {
            stmt.bindLong(2, zoneID);
        }
 
        // Booleans are bound as 1 or 0. A null Boolean stays unbound and is stored as NULL, which
        // readEntity reads back as null rather than false.
        Boolean diallerLockout = entity.getDiallerLockout();
        if (diallerLockout != null) {
            stmt.bindLong(3, diallerLockout ? 1L: 0L);
        }
 
        Boolean sensorTrouble = entity.getSensorTrouble();
        if (sensorTrouble != null) {
            stmt.bindLong(4, sensorTrouble ? 1L: 0L);
        }
 
        Boolean zoneTrouble = entity.getZoneTrouble();
        if (zoneTrouble != null) {
            stmt.bindLong(5, zoneTrouble ? 1L: 0L);
        }
 
        Boolean missing = entity.getMissing();
        if (missing != null) {
            stmt.bindLong(6, missing ? 1L: 0L);
        }
 
        Boolean rfTamper = entity.getRfTamper();
        if (rfTamper != null) {
            stmt.bindLong(7, rfTamper ? 1L: 0L);
        }
 
        Boolean inAlarm = entity.getInAlarm();
        if (inAlarm != null) {
            stmt.bindLong(8, inAlarm ? 1L: 0L);
        }
 
        Boolean alarmMemory = entity.getAlarmMemory();
        if (alarmMemory != null) {
            stmt.bindLong(9, alarmMemory ? 1L: 0L);
        }
 
        Boolean startedEntryTimer = entity.getStartedEntryTimer();
        if (startedEntryTimer != null) {
            stmt.bindLong(10, startedEntryTimer ? 1L: 0L);
        }
 
        Boolean exitMemory = entity.getExitMemory();
        if (exitMemory != null) {
            stmt.bindLong(11, exitMemory ? 1L: 0L);
        }
 
        Boolean serviceRequest = entity.getServiceRequest();
        if (serviceRequest != null) {
            stmt.bindLong(12, serviceRequest ? 1L: 0L);
        }
 
        Boolean testOK = entity.getTestOK();
        if (testOK != null) {
            stmt.bindLong(13, testOK ? 1L: 0L);
        }
 
        Boolean rfZone = entity.getRfZone();
        if (rfZone != null) {
            stmt.bindLong(14, rfZone ? 1L: 0L);
        }
 
        Boolean sirenLockOut = entity.getSirenLockOut();
        if (sirenLockOut != null) {
            stmt.bindLong(15, sirenLockOut ? 1L: 0L);
        }
 
        Boolean sensorWatch = entity.getSensorWatch();
        if (sensorWatch != null) {
            stmt.bindLong(16, sensorWatch ? 1L: 0L);
        }
 
        Boolean testOnExitACK = entity.getTestOnExitACK();
        if (testOnExitACK != null) {
            stmt.bindLong(17, testOnExitACK ? 1L: 0L);
        }
 
        Boolean rfChamberTrouble = entity.getRfChamberTrouble();
        if (rfChamberTrouble != null) {
            stmt.bindLong(18, rfChamberTrouble ? 1L: 0L);
        }
 
        Boolean canBeBypassed = entity.getCanBeBypassed();
        if (canBeBypassed != null) {
            stmt.bindLong(19, canBeBypassed ? 1L: 0L);
        }
 
        Boolean lowBattery = entity.getLowBattery();
        if (lowBattery != null) {
            stmt.bindLong(20, lowBattery ? 1L: 0L);
        }
 
        // Integer values widen to long for bindLong; an entity with swingerCount 3 writes 3 to
        // SWINGER_COUNT at parameter 21.
        Integer swingerCount = entity.getSwingerCount();
        if (swingerCount != null) {
            stmt.bindLong(21, swingerCount);
        }
 
        Integer inputLocation = entity.getInputLocation();
        if (inputLocation != null) {
            stmt.bindLong(22, inputLocation);
        }
 
        Integer pulseCount = entity.getPulseCount();
        if (pulseCount != null) {
            stmt.bindLong(23, pulseCount);
        }
 
        Integer pulseCountBreakTime = entity.getPulseCountBreakTime();
        if (pulseCountBreakTime != null) {
            stmt.bindLong(24, pulseCountBreakTime);
        }
 
        Integer electricalState = entity.getElectricalState();
        if (electricalState != null) {
            stmt.bindLong(25, electricalState);
        }
 
        Integer inputState = entity.getInputState();
        if (inputState != null) {
            stmt.bindLong(26, inputState);
        }
 
        Integer resistance = entity.getResistance();
        if (resistance != null) {
            stmt.bindLong(27, resistance);
        }
 
        // Only a null name is left unbound; any other string, even one with no characters, is
        // stored as text.
        String zoneName = entity.getZoneName();
        if (zoneName != null) {
            stmt.bindString(28, zoneName);
        }
 
        // A null array stays unbound and is stored as NULL; any non-null array is stored as a
        // blob.
        byte[] statusCheckSum = entity.getStatusCheckSum();
        if (statusCheckSum != null) {
            stmt.bindBlob(29, statusCheckSum);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(30, status);
        }
 
        // bypassed is the last Boolean, at parameter 31, and uses the same 1 or 0 encoding as the
        // Booleans before it.
        Boolean bypassed = entity.getBypassed();
        if (bypassed != null) {
            stmt.bindLong(31, bypassed ? 1L: 0L);
        }
 
        // pageNum is the last nullable field; parameters 33 and 34 after it are never left
        // unbound.
        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(32, pageNum);
        }
        // areaID and siteID are bound with no null check, so every insert through this method
        // gives the NOT NULL columns AREA_ID and SITE_ID a value.
        stmt.bindLong(33, entity.getAreaID());
        stmt.bindLong(34, entity.getSiteID());
    }

    /** Binds the entity's values to the statement; null values stay unbound. */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Zone entity) {
        // Must bind the same values at the same indexes as the SQLiteStatement bindValues, so rows
        // written through either statement type read back the same in readEntity.
        stmt.clearBindings();
 
        // Same field order and parameter indexes as the SQLiteStatement overload: id at 1, then
        // each field at its property position plus one.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer zoneID = entity.getZoneID();
        if (zoneID != null) {
            stmt.bindLong(2, zoneID);
        }
 
        // Booleans become 1 or 0 here too, which readEntity decodes with != 0.
        Boolean diallerLockout = entity.getDiallerLockout();
        if (diallerLockout != null) {
            stmt.bindLong(3, diallerLockout ? 1L: 0L);
        }
 
        Boolean sensorTrouble = entity.getSensorTrouble();
        if (sensorTrouble != null) {
            stmt.bindLong(4, sensorTrouble ? 1L: 0L);
        }
 
        Boolean zoneTrouble = entity.getZoneTrouble();
        if (zoneTrouble != null) {
            stmt.bindLong(5, zoneTrouble ? 1L: 0L);
        }
 
        Boolean missing = entity.getMissing();
        if (missing != null) {
            stmt.bindLong(6, missing ? 1L: 0L);
        }
 
        Boolean rfTamper = entity.getRfTamper();
        if (rfTamper != null) {
            stmt.bindLong(7, rfTamper ? 1L: 0L);
        }
 
        Boolean inAlarm = entity.getInAlarm();
        if (inAlarm != null) {
            stmt.bindLong(8, inAlarm ? 1L: 0L);
        }
 
        Boolean alarmMemory = entity.getAlarmMemory();
        if (alarmMemory != null) {
            stmt.bindLong(9, alarmMemory ? 1L: 0L);
        }
 
        Boolean startedEntryTimer = entity.getStartedEntryTimer();
        if (startedEntryTimer != null) {
            stmt.bindLong(10, startedEntryTimer ? 1L: 0L);
        }
 
        Boolean exitMemory = entity.getExitMemory();
        if (exitMemory != null) {
            stmt.bindLong(11, exitMemory ? 1L: 0L);
        }
 
        Boolean serviceRequest = entity.getServiceRequest();
        if (serviceRequest != null) {
            stmt.bindLong(12, serviceRequest ? 1L: 0L);
        }
 
        Boolean testOK = entity.getTestOK();
        if (testOK != null) {
            stmt.bindLong(13, testOK ? 1L: 0L);
        }
 
        Boolean rfZone = entity.getRfZone();
        if (rfZone != null) {
            stmt.bindLong(14, rfZone ? 1L: 0L);
        }
 
        Boolean sirenLockOut = entity.getSirenLockOut();
        if (sirenLockOut != null) {
            stmt.bindLong(15, sirenLockOut ? 1L: 0L);
        }
 
        Boolean sensorWatch = entity.getSensorWatch();
        if (sensorWatch != null) {
            stmt.bindLong(16, sensorWatch ? 1L: 0L);
        }
 
        Boolean testOnExitACK = entity.getTestOnExitACK();
        if (testOnExitACK != null) {
            stmt.bindLong(17, testOnExitACK ? 1L: 0L);
        }
 
        Boolean rfChamberTrouble = entity.getRfChamberTrouble();
        if (rfChamberTrouble != null) {
            stmt.bindLong(18, rfChamberTrouble ? 1L: 0L);
        }
 
        Boolean canBeBypassed = entity.getCanBeBypassed();
        if (canBeBypassed != null) {
            stmt.bindLong(19, canBeBypassed ? 1L: 0L);
        }
 
        Boolean lowBattery = entity.getLowBattery();
        if (lowBattery != null) {
            stmt.bindLong(20, lowBattery ? 1L: 0L);
        }
 
        Integer swingerCount = entity.getSwingerCount();
        if (swingerCount != null) {
            stmt.bindLong(21, swingerCount);
        }
 
        Integer inputLocation = entity.getInputLocation();
        if (inputLocation != null) {
            stmt.bindLong(22, inputLocation);
        }
 
        Integer pulseCount = entity.getPulseCount();
        if (pulseCount != null) {
            stmt.bindLong(23, pulseCount);
        }
 
        Integer pulseCountBreakTime = entity.getPulseCountBreakTime();
        if (pulseCountBreakTime != null) {
            stmt.bindLong(24, pulseCountBreakTime);
        }
 
        Integer electricalState = entity.getElectricalState();
        if (electricalState != null) {
            stmt.bindLong(25, electricalState);
        }
 
        Integer inputState = entity.getInputState();
        if (inputState != null) {
            stmt.bindLong(26, inputState);
        }
 
        Integer resistance = entity.getResistance();
        if (resistance != null) {
            stmt.bindLong(27, resistance);
        }
 
        // zoneName goes to parameter 28 as text, matching the other overload and readEntity's
        // offset 27.
        String zoneName = entity.getZoneName();
        if (zoneName != null) {
            stmt.bindString(28, zoneName);
        }
 
        byte[] statusCheckSum = entity.getStatusCheckSum();
        if (statusCheckSum != null) {
            stmt.bindBlob(29, statusCheckSum);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(30, status);
        }
 
        Boolean bypassed = entity.getBypassed();
        if (bypassed != null) {
            stmt.bindLong(31, bypassed ? 1L: 0L);
        }
 
        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(32, pageNum);
        }
        // areaID and siteID are bound with no null check, as in the SQLiteStatement overload, so
        // the NOT NULL columns get a value on every write through either path.
        stmt.bindLong(33, entity.getAreaID());
        stmt.bindLong(34, entity.getSiteID());
    }

    /** Returns the entity's id, or null for a null entity. */
    @Override
    public Long getKey(Zone entity) {
        // A null entity gives null rather than an exception; a non-null zone that has not been
        // inserted yet also gives null, because its id is still unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returning true marks Zone rows as updatable through this DAO.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Reads a zone from the cursor, starting at the given column offset. */
    @Override
    public Zone readEntity(Cursor cursor, int offset) {
        // Reads 34 consecutive columns starting at offset, so the zone's columns can start at any
        // position in the cursor, not only at 0. isNull is checked first because getShort and
        // getInt on a NULL column do not return null, which would turn a stored NULL into false or
        // 0.
        Zone entity = new Zone( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // zoneID
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // diallerLockout
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // sensorTrouble
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // zoneTrouble
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // missing
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // rfTamper
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // inAlarm
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // alarmMemory
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // startedEntryTimer
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // exitMemory
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // serviceRequest
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // testOK
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // rfZone
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // sirenLockOut
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // sensorWatch
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // testOnExitACK
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // rfChamberTrouble
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // canBeBypassed
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // lowBattery
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // swingerCount
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // inputLocation
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // pulseCount
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // pulseCountBreakTime
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // electricalState
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // inputState
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // resistance
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // zoneName
            cursor.isNull(offset + 28) ? null : cursor.getBlob(offset + 28), // statusCheckSum
            cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29), // status
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // bypassed
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // pageNum
            cursor.getLong(offset + 32), // areaID
            cursor.getLong(offset + 33) // siteID
        );
        // The nonzero test maps 1 to true and 0 to false, and any other nonzero stored value also
        // reads as true.
        return entity;
    }

    /**
     * Fills an existing Zone in place using the same offsets as the readEntity that builds a new
     * one; the two must stay in step. Every setter is called, so a NULL column sets the matching
     * field to null.
     */
    @Override
    public void readEntity(Cursor cursor, Zone entity, int offset) {
        // Overwrites the id too, so the entity takes on the row's key, even if it held a different
        // id before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setZoneID(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDiallerLockout(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSensorTrouble(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setZoneTrouble(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setMissing(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setRfTamper(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setInAlarm(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setAlarmMemory(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setStartedEntryTimer(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setExitMemory(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setServiceRequest(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setTestOK(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setRfZone(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setSirenLockOut(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setSensorWatch(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setTestOnExitACK(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setRfChamberTrouble(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setCanBeBypassed(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setLowBattery(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        // Integer columns come back through getInt behind an isNull check, the same way as in the
        // readEntity that builds a new Zone.
        entity.setSwingerCount(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setInputLocation(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setPulseCount(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setPulseCountBreakTime(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setElectricalState(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setInputState(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setResistance(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setZoneName(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        // A NULL STATUS_CHECK_SUM sets the field to null rather than to an empty array.
        entity.setStatusCheckSum(cursor.isNull(offset + 28) ? null : cursor.getBlob(offset + 28));
        entity.setStatus(cursor.isNull(offset + 29) ? null : cursor.getInt(offset + 29));
        entity.setBypassed(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setPageNum(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        // Read with getLong and passed straight to the setters, with no null branch; createTable
        // declares these columns NOT NULL, so rows in this table hold a value here.
        entity.setAreaID(cursor.getLong(offset + 32));
        entity.setSiteID(cursor.getLong(offset + 33));
    }

    /**
     * True once the id is set, either by updateKeyAfterInsert after an insert or by readEntity
     * from a row. Unlike getKey, it calls getId directly, so the entity must not be null.
     */
    @Override
    public boolean hasKey(Zone entity) {
        return entity.getId() != null;
    }
    
    /** Stores the row id of an inserted zone as its id. */
    @Override
    protected final Long updateKeyAfterInsert(Zone entity, long rowId) {
        // With INTEGER PRIMARY KEY, _id equals the SQLite row id, so an insert that returns row 42
        // sets the entity's id to 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** Reads the id column from the cursor at the given offset. */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the same column as Id in readEntity, offset plus 0, and gives null for a NULL
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Returns the zones of the given site.
     */
    public List<Zone> findBySiteId(long siteID) {
        // The lock covers both the null check and the build, so two threads making the first call
        // together build only one query.
        synchronized (this) {
            if (siteQuery == null) {
                // A new builder from AbstractDao, used only once to make the cached query.
                QueryBuilder<Zone> queryBuilder = queryBuilder();
                // eq(null) adds the SITE_ID condition with a placeholder value at parameter index
                // 0, which setParameter fills on each call.
                queryBuilder.where(Properties.SiteID.eq(null));
                siteQuery = queryBuilder.build();
            }
        }
        // siteID is passed here on each call, with index 0, rather than when siteQuery was built,
        // so one built query serves every site id.
        Query<Zone> query = siteQuery.forCurrentThread();
        // setParameter acts on the copy returned by forCurrentThread, so a call on another thread
        // with another site id does not overwrite this thread's value.
        query.setParameter(0, siteID);
        // Runs the query and loads every matching zone into a list; a site with no zones gives an
        // empty list.
        return query.list();
    }

}
