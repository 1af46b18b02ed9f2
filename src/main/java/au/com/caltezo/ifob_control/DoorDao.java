/*
 * Maps Door objects to rows of the DOOR SQLite table for greenDAO, and back. createTable and
 * dropTable manage the schema. The two bindValues overloads write an entity's fields into a
 * prepared statement, and the two readEntity overloads build or refill an entity from a cursor.
 * Every part relies on one column order, 0 through 22. Properties, the CREATE TABLE text, the bind
 * indexes (that order plus one) and the cursor offsets all share it, so adding or moving a column
 * means changing all of them together. Nullable fields map SQL NULL to Java null, booleans are
 * stored as 1 or 0, and findBySiteId caches one compiled query per DAO instance.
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
import app.sitedata.Door;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "DOOR".
*/
public class DoorDao extends AbstractDao<Door, Long> {

    /**
     * Must match the table name quoted inside the SQL of createTable and dropTable, which spell it
     * out again rather than using this constant.
     */
    public static final String TABLENAME = "DOOR";

    /**
     * Properties of entity Door.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal: it equals the cursor offset
         * used in readEntity and is one less than the bind index used in bindValues. Id is the
         * only property flagged as primary key, and it maps to the column _id rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ControlledByTimeZone = new Property(1, Boolean.class, "controlledByTimeZone", false, "CONTROLLED_BY_TIME_ZONE");
        public final static Property DoorName = new Property(2, String.class, "doorName", false, "DOOR_NAME");
        public final static Property DoorState = new Property(3, Integer.class, "doorState", false, "DOOR_STATE");
        public final static Property EgressZone = new Property(4, Integer.class, "egressZone", false, "EGRESS_ZONE");
        public final static Property FireOverride = new Property(5, Boolean.class, "fireOverride", false, "FIRE_OVERRIDE");
        public final static Property ForcedOpen = new Property(6, Boolean.class, "forcedOpen", false, "FORCED_OPEN");
        public final static Property HasReader = new Property(7, Boolean.class, "hasReader", false, "HAS_READER");
        public final static Property HasSenseFitted = new Property(8, Boolean.class, "hasSenseFitted", false, "HAS_SENSE_FITTED");
        public final static Property InUse = new Property(9, Boolean.class, "inUse", false, "IN_USE");
        public final static Property ManualOverride = new Property(10, Boolean.class, "manualOverride", false, "MANUAL_OVERRIDE");
        public final static Property ManualOverrideON = new Property(11, Boolean.class, "manualOverrideON", false, "MANUAL_OVERRIDE_ON");
        public final static Property Open = new Property(12, Boolean.class, "open", false, "OPEN");
        public final static Property OpenTooLong = new Property(13, Boolean.class, "openTooLong", false, "OPEN_TOO_LONG");
        public final static Property Overridden = new Property(14, Boolean.class, "overridden", false, "OVERRIDDEN");
        public final static Property Secured = new Property(15, Boolean.class, "secured", false, "SECURED");
        public final static Property SenseStatus = new Property(16, Integer.class, "senseStatus", false, "SENSE_STATUS");
        public final static Property SenseZone = new Property(17, Integer.class, "senseZone", false, "SENSE_ZONE");
        public final static Property TimeZone = new Property(18, Integer.class, "timeZone", false, "TIME_ZONE");
        public final static Property TimeZoneOverride = new Property(19, Boolean.class, "timeZoneOverride", false, "TIME_ZONE_OVERRIDE");
        public final static Property PageNum = new Property(20, Integer.class, "pageNum", false, "PAGE_NUM");
        public final static Property DoorID = new Property(21, Integer.class, "doorID", false, "DOOR_ID");
        /**
         * SiteID is the only property typed as primitive long, matching the only column declared
         * NOT NULL. bindValues therefore binds it without a null check, and readEntity reads it
         * without one.
         */
        public final static Property SiteID = new Property(22, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Built lazily on the first findBySiteId call and then reused by every later call on this DAO.
     * Creation is guarded by synchronized(this), so concurrent first calls build it only once.
     */
    private Query<Door> siteQuery;

    public DoorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "DOOR", so running
        // it against an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert that leaves it NULL gets a fresh
        // row id that SQLite does not reuse after deletes. The boolean fields are declared INTEGER
        // because SQLite has no boolean column type.
        db.execSQL("CREATE TABLE " + constraint + "\"DOOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTROLLED_BY_TIME_ZONE\" INTEGER," + // 1: controlledByTimeZone
                "\"DOOR_NAME\" TEXT," + // 2: doorName
                "\"DOOR_STATE\" INTEGER," + // 3: doorState
                "\"EGRESS_ZONE\" INTEGER," + // 4: egressZone
                "\"FIRE_OVERRIDE\" INTEGER," + // 5: fireOverride
                "\"FORCED_OPEN\" INTEGER," + // 6: forcedOpen
                "\"HAS_READER\" INTEGER," + // 7: hasReader
                "\"HAS_SENSE_FITTED\" INTEGER," + // 8: hasSenseFitted
                "\"IN_USE\" INTEGER," + // 9: inUse
                "\"MANUAL_OVERRIDE\" INTEGER," + // 10: manualOverride
                "\"MANUAL_OVERRIDE_ON\" INTEGER," + // 11: manualOverrideON
                "\"OPEN\" INTEGER," + // 12: open
                "\"OPEN_TOO_LONG\" INTEGER," + // 13: openTooLong
                "\"OVERRIDDEN\" INTEGER," + // 14: overridden
                "\"SECURED\" INTEGER," + // 15: secured
                "\"SENSE_STATUS\" INTEGER," + // 16: senseStatus
                "\"SENSE_ZONE\" INTEGER," + // 17: senseZone
                "\"TIME_ZONE\" INTEGER," + // 18: timeZone
                "\"TIME_ZONE_OVERRIDE\" INTEGER," + // 19: timeZoneOverride
                "\"PAGE_NUM\" INTEGER," + // 20: pageNum
                "\"DOOR_ID\" INTEGER," + // 21: doorID
                "\"SITE_ID\" INTEGER NOT NULL );"); // 22: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there fails with an SQL error rather
        // than being skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOOR\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Door entity) {
        // The statement is reused from one entity to the next. Clearing first leaves every slot
        // NULL, so a null field skipped below is written as NULL rather than keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // Bind slots are 1-based, so column ordinal n binds at slot n+1. When id is null, slot 1
        // stays NULL and SQLite assigns the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean controlledByTimeZone = entity.getControlledByTimeZone();
        if (controlledByTimeZone != null) {
            // Booleans are stored as numbers: true binds 1 and false binds 0. Null binds nothing,
            // so the column stays NULL, and readEntity can tell all three cases apart again.
            stmt.bindLong(2, controlledByTimeZone ? 1L: 0L);
        }
 
        String doorName = entity.getDoorName();
        if (doorName != null) {
            // DOOR_NAME is the only TEXT column, so this is the only bindString. An empty string
            // is bound as-is and is not turned into NULL.
            stmt.bindString(3, doorName);
        }
 
        Integer doorState = entity.getDoorState();
        if (doorState != null) {
            // The Integer is unboxed and widened to long for bindLong. For example, doorState 3 is
            // stored as 3 in slot 4, which is column ordinal 3.
            stmt.bindLong(4, doorState);
        }
 
        Integer egressZone = entity.getEgressZone();
        if (egressZone != null) {
            stmt.bindLong(5, egressZone);
        }
 
        Boolean fireOverride = entity.getFireOverride();
        if (fireOverride != null) {
            stmt.bindLong(6, fireOverride ? 1L: 0L);
        }
 
        Boolean forcedOpen = entity.getForcedOpen();
        if (forcedOpen != null) {
            stmt.bindLong(7, forcedOpen ? 1L: 0L);
        }
 
        Boolean hasReader = entity.getHasReader();
        if (hasReader != null) {
            stmt.bindLong(8, hasReader ? 1L: 0L);
        }
 
        Boolean hasSenseFitted = entity.getHasSenseFitted();
        if (hasSenseFitted != null) {
            stmt.bindLong(9, hasSenseFitted ? 1L: 0L);
        }
 
        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(10, inUse ? 1L: 0L);
        }
 
        Boolean manualOverride = entity.getManualOverride();
        if (manualOverride != null) {
            stmt.bindLong(11, manualOverride ? 1L: 0L);
        }
 
        Boolean manualOverrideON = entity.getManualOverrideON();
        if (manualOverrideON != null) {
            stmt.bindLong(12, manualOverrideON ? 1L: 0L);
        }
 
        Boolean open = entity.getOpen();
        if (open != null) {
            stmt.bindLong(13, open ? 1L: 0L);
        }
 
        Boolean openTooLong = entity.getOpenTooLong();
        if (openTooLong != null) {
            stmt.bindLong(14, openTooLong ? 1L: 0L);
        }
 
        Boolean overridden = entity.getOverridden();
        if (overridden != null) {
            stmt.bindLong(15, overridden ? 1L: 0L);
        }
 
        Boolean secured = entity.getSecured();
        if (secured != null) {
            stmt.bindLong(16, secured ? 1L: 0L);
        }
 
        Integer senseStatus = entity.getSenseStatus();
        if (senseStatus != null) {
            stmt.bindLong(17, senseStatus);
        }
 
        Integer senseZone = entity.getSenseZone();
        if (senseZone != null) {
            stmt.bindLong(18, senseZone);
        }
 
        Integer timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindLong(19, timeZone);
        }
 
        Boolean timeZoneOverride = entity.getTimeZoneOverride();
        if (timeZoneOverride != null) {
            stmt.bindLong(20, timeZoneOverride ? 1L: 0L);
        }
 
        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(21, pageNum);
        }
 
        Integer doorID = entity.getDoorID();
        if (doorID != null) {
            stmt.bindLong(22, doorID);
        }
        // siteID fills slot 23, the last one, matching column ordinal 22. It is always bound
        // because the column rejects NULL.
        stmt.bindLong(23, entity.getSiteID());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Door entity) {
        // Same binding as the SQLiteStatement overload, but done through greenDAO's
        // DatabaseStatement wrapper. Both overloads must keep identical slot numbers and null
        // handling, or rows written by the two paths will differ.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean controlledByTimeZone = entity.getControlledByTimeZone();
        if (controlledByTimeZone != null) {
            stmt.bindLong(2, controlledByTimeZone ? 1L: 0L);
        }
 
        String doorName = entity.getDoorName();
        if (doorName != null) {
            stmt.bindString(3, doorName);
        }
 
        Integer doorState = entity.getDoorState();
        if (doorState != null) {
            stmt.bindLong(4, doorState);
        }
 
        Integer egressZone = entity.getEgressZone();
        if (egressZone != null) {
            stmt.bindLong(5, egressZone);
        }
 
        Boolean fireOverride = entity.getFireOverride();
        if (fireOverride != null) {
            stmt.bindLong(6, fireOverride ? 1L: 0L);
        }
 
        Boolean forcedOpen = entity.getForcedOpen();
        if (forcedOpen != null) {
            stmt.bindLong(7, forcedOpen ? 1L: 0L);
        }
 
        Boolean hasReader = entity.getHasReader();
        if (hasReader != null) {
            stmt.bindLong(8, hasReader ? 1L: 0L);
        }
 
        Boolean hasSenseFitted = entity.getHasSenseFitted();
        if (hasSenseFitted != null) {
            stmt.bindLong(9, hasSenseFitted ? 1L: 0L);
        }
 
        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(10, inUse ? 1L: 0L);
        }
 
        Boolean manualOverride = entity.getManualOverride();
        if (manualOverride != null) {
            stmt.bindLong(11, manualOverride ? 1L: 0L);
        }
 
        Boolean manualOverrideON = entity.getManualOverrideON();
        if (manualOverrideON != null) {
            stmt.bindLong(12, manualOverrideON ? 1L: 0L);
        }
 
        Boolean open = entity.getOpen();
        if (open != null) {
            stmt.bindLong(13, open ? 1L: 0L);
        }
 
        Boolean openTooLong = entity.getOpenTooLong();
        if (openTooLong != null) {
            stmt.bindLong(14, openTooLong ? 1L: 0L);
        }
 
        Boolean overridden = entity.getOverridden();
        if (overridden != null) {
            stmt.bindLong(15, overridden ? 1L: 0L);
        }
 
        Boolean secured = entity.getSecured();
        if (secured != null) {
            stmt.bindLong(16, secured ? 1L: 0L);
        }
 
        Integer senseStatus = entity.getSenseStatus();
        if (senseStatus != null) {
            stmt.bindLong(17, senseStatus);
        }
 
        Integer senseZone = entity.getSenseZone();
        if (senseZone != null) {
            stmt.bindLong(18, senseZone);
        }
 
        Integer timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindLong(19, timeZone);
        }
 
        Boolean timeZoneOverride = entity.getTimeZoneOverride();
        if (timeZoneOverride != null) {
            stmt.bindLong(20, timeZoneOverride ? 1L: 0L);
        }
 
        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(21, pageNum);
        }
 
        Integer doorID = entity.getDoorID();
        if (doorID != null) {
            stmt.bindLong(22, doorID);
        }
        // As in the other overload, siteID is bound unconditionally into slot 23.
        stmt.bindLong(23, entity.getSiteID());
    }

    @Override
    public Long getKey(Door entity) {
        // Returns null for a null entity. For a Door that has not been inserted yet it also
        // returns null, because its id is still unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override 
    protected final boolean isEntityUpdateable() {
        // Returning true tells the framework that Door objects may be written into after creation,
        // for example to set the id assigned on insert or to refill fields from a cursor.
        return true;
    }

    public List<Door> findBySiteId(long siteID) {
        // Only building the shared query needs the lock. Running it happens outside the block on a
        // per-thread copy, so lookups for different sites do not wait on each other.
        synchronized (this) {
            if (siteQuery == null) {
                QueryBuilder<Door> queryBuilder = queryBuilder();
                // The null only reserves parameter 0, giving a WHERE clause of SITE_ID = ?. The
                // real site id is supplied through setParameter on each call.
                queryBuilder.where(Properties.SiteID.eq(null)); 
                siteQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance owned by the calling thread. Setting its
        // parameter therefore cannot overwrite a value another thread has just set on the shared
        // siteQuery.
        Query<Door> query = siteQuery.forCurrentThread();
        query.setParameter(0, siteID);
        // list() runs the query and loads every matching row as a Door. For example,
        // findBySiteId(7) returns all doors whose SITE_ID is 7, or an empty list if there are
        // none.
        return query.list();
    }

    @Override
    public Door readEntity(Cursor cursor, int offset) {
        // offset is the cursor position of this entity's first column, so column ordinal n is read
        // at offset + n. With offset 0, a 1 in OPEN gives getShort(12) != 0, which is true, and a
        // NULL there gives null. Any nonzero value reads as true. siteID is read without a null
        // check because its column is NOT NULL.
        Door entity = new Door( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // controlledByTimeZone
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // doorName
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // doorState
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // egressZone
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // fireOverride
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // forcedOpen
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // hasReader
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // hasSenseFitted
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // inUse
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // manualOverride
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // manualOverrideON
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // open
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // openTooLong
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // overridden
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // secured
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // senseStatus
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // senseZone
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // timeZone
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // timeZoneOverride
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // pageNum
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // doorID
            cursor.getLong(offset + 22) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Door entity, int offset) {
        // Overwrites every field of the given Door using the same offsets and null handling as the
        // constructor path above. A NULL column sets the field to null; it does not keep the
        // entity's earlier value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setControlledByTimeZone(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setDoorName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDoorState(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setEgressZone(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setFireOverride(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setForcedOpen(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHasReader(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setHasSenseFitted(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setInUse(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setManualOverride(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setManualOverrideON(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setOpen(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setOpenTooLong(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setOverridden(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setSecured(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setSenseStatus(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setSenseZone(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setTimeZone(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTimeZoneOverride(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setPageNum(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setDoorID(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        // Read without a null check, matching the NOT NULL SITE_ID column.
        entity.setSiteID(cursor.getLong(offset + 22));
    }

    @Override
    public boolean hasKey(Door entity) {
        // A Door counts as having a key only once its id is set. Unlike getKey, this calls getId
        // directly, so entity must not be null.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, giving null when it is NULL. This lets the key be
        // read without building a whole Door.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    protected final Long updateKeyAfterInsert(Door entity, long rowId) {
        // Stores the row id SQLite assigned, so later updates and deletes can find the row. For
        // example, the first insert into an empty DOOR table gets rowId 1, which sets id to 1 and
        // also returns 1 as the key.
        entity.setId(rowId);
        return rowId;
    }
}
