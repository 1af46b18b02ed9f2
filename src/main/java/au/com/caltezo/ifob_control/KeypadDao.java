/*
 * Maps Keypad entities to rows of the KEYPAD SQLite table for greenDAO's AbstractDao base class,
 * which calls back into the binding, reading and key methods here when it inserts, updates, loads
 * or refreshes rows. The Properties ordinals, the column order in createTable, the 1-based bind
 * indexes and the 0-based cursor offsets all follow one sequence, so a column change has to be
 * made in all four places together. Nullable fields are written only when non-null and come back
 * as null from NULL columns, while the site ID is a required primitive. findBySiteId lazily builds
 * one shared parameterised query and runs a per-thread copy of it on each call.
 */
package au.com.caltezo.ifob_control;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import app.sitedata.DaoSession;
import app.sitedata.Keypad;

/**
 * DAO for table "KEYPAD".
 */

public class KeypadDao extends AbstractDao<Keypad, Long> {

    /**
     * Must match the quoted table name written directly into the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "KEYPAD";

    /**
     * Properties of entity Keypad.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the ordinal, which equals the cursor offset used in readEntity and
         * is one less than the bind index; Id is the primary key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Firmware = new Property(1, String.class, "firmware", false, "FIRMWARE");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0 and read back as true for any
         * non-zero value.
         */
        public final static Property HasProx = new Property(2, Boolean.class, "hasProx", false, "HAS_PROX");
        public final static Property InUse = new Property(3, Boolean.class, "inUse", false, "IN_USE");
        public final static Property IsOnline = new Property(4, Boolean.class, "isOnline", false, "IS_ONLINE");
        public final static Property KeypadType = new Property(5, Integer.class, "keypadType", false, "KEYPAD_TYPE");
        public final static Property KeypadTypeName = new Property(6, String.class, "keypadTypeName", false, "KEYPAD_TYPE_NAME");
        public final static Property TamperStatus = new Property(7, Boolean.class, "tamperStatus", false, "TAMPER_STATUS");
        public final static Property Temperature = new Property(8, Integer.class, "temperature", false, "TEMPERATURE");
        public final static Property Trouble = new Property(9, Integer.class, "trouble", false, "TROUBLE");
        /**
         * Held as a Float in the entity but stored in a REAL column.
         */
        public final static Property Voltage = new Property(10, Float.class, "voltage", false, "VOLTAGE");
        public final static Property KeypadName = new Property(11, String.class, "keypadName", false, "KEYPAD_NAME");
        /**
         * Declared with primitive long, so it has no null state; it matches the NOT NULL SITE_ID
         * column and is bound and read without null checks.
         */
        public final static Property SiteID = new Property(12, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Built on the first findBySiteId call and reused by every later one; it is created under this
     * DAO's monitor so two threads cannot both build it.
     */
    private Query<Keypad> siteIdQuery;

    /**
     * Passes the table configuration and session straight to AbstractDao, which holds them for the
     * inherited insert, load and query methods.
     */
    public KeypadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: ifNotExists true yields CREATE TABLE IF NOT EXISTS "KEYPAD" (...), which leaves
        // an existing table in place instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must equal the Properties ordinals because reads use offset + ordinal;
        // the AUTOINCREMENT _id lets an insert with no id get a new row id.
        db.execSQL("CREATE TABLE " + constraint + "\"KEYPAD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FIRMWARE\" TEXT," + // 1: firmware
                "\"HAS_PROX\" INTEGER," + // 2: hasProx
                "\"IN_USE\" INTEGER," + // 3: inUse
                "\"IS_ONLINE\" INTEGER," + // 4: isOnline
                "\"KEYPAD_TYPE\" INTEGER," + // 5: keypadType
                "\"KEYPAD_TYPE_NAME\" TEXT," + // 6: keypadTypeName
                "\"TAMPER_STATUS\" INTEGER," + // 7: tamperStatus
                "\"TEMPERATURE\" INTEGER," + // 8: temperature
                "\"TROUBLE\" INTEGER," + // 9: trouble
                "\"VOLTAGE\" REAL," + // 10: voltage
                "\"KEYPAD_NAME\" TEXT," + // 11: keypadName
                "\"SITE_ID\" INTEGER NOT NULL );"); // 12: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Example: ifExists true yields DROP TABLE IF EXISTS "KEYPAD"; with false, SQLite reports
        // an error if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEYPAD\"";
        db.execSQL(sql);
    }

    /**
     * Returns the keypads stored for the given site ID.
     */
    public List<Keypad> findBySiteId(long siteID) {
        // Only the lazy build of the shared query is locked; running it happens outside the lock
        // on a thread-local copy.
        synchronized (this) {
            if (siteIdQuery == null) {
                QueryBuilder<Keypad> queryBuilder = queryBuilder();
                // The null is a placeholder that creates parameter 0, which each call overwrites
                // with the requested site ID.
                queryBuilder.where(Properties.SiteID.eq(null));
                siteIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands this thread its own query instance, so setting the parameter here
        // cannot alter the value another thread is running with.
        Query<Keypad> query = siteIdQuery.forCurrentThread();
        query.setParameter(0, siteID);
        // Returns every Keypad row whose SITE_ID equals the argument, or an empty list when there
        // are none.
        return query.list();
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Keypad entity) {
        // Clearing first makes every skipped field bind as NULL; without it a reused statement
        // would keep the previous entity's value for any field that is null now.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the ordinal: id is ordinal 0 at index 1. A new
            // entity with a null id binds nothing here, so the AUTOINCREMENT key assigns one.
            stmt.bindLong(1, id);
        }
 
        String firmware = entity.getFirmware();
        if (firmware != null) {
            stmt.bindString(2, firmware);
        }
 
        Boolean hasProx = entity.getHasProx();
        if (hasProx != null) {
            // Example: hasProx true binds 1 at index 3, and readEntity turns that back into true
            // because getShort(offset + 2) is non-zero.
            stmt.bindLong(3, hasProx ? 1L: 0L);
        }
 
        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(4, inUse ? 1L: 0L);
        }
 
        Boolean isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindLong(5, isOnline ? 1L: 0L);
        }
 
        Integer keypadType = entity.getKeypadType();
        if (keypadType != null) {
            stmt.bindLong(6, keypadType);
        }
 
        String keypadTypeName = entity.getKeypadTypeName();
        if (keypadTypeName != null) {
            stmt.bindString(7, keypadTypeName);
        }
 
        Boolean tamperStatus = entity.getTamperStatus();
        if (tamperStatus != null) {
            stmt.bindLong(8, tamperStatus ? 1L: 0L);
        }
 
        Integer temperature = entity.getTemperature();
        if (temperature != null) {
            stmt.bindLong(9, temperature);
        }
 
        Integer trouble = entity.getTrouble();
        if (trouble != null) {
            stmt.bindLong(10, trouble);
        }
 
        Float voltage = entity.getVoltage();
        if (voltage != null) {
            // The float widens to double for the REAL column; getFloat in readEntity narrows it
            // back to the same float.
            stmt.bindDouble(11, voltage);
        }
 
        String keypadName = entity.getKeypadName();
        if (keypadName != null) {
            stmt.bindString(12, keypadName);
        }
        // Bound unconditionally because getSiteID returns a primitive; ordinal 12 goes to index
        // 13.
        stmt.bindLong(13, entity.getSiteID());
    }

    /**
     * Same binding as the SQLiteStatement overload but through greenDAO's Database statement type;
     * the two must stay identical in field order and index.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Keypad entity) {
        stmt.clearBindings(); // clear previous bindings
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String firmware = entity.getFirmware();
        if (firmware != null) {
            stmt.bindString(2, firmware);
        }
 
        Boolean hasProx = entity.getHasProx();
        if (hasProx != null) {
            stmt.bindLong(3, hasProx ? 1L: 0L);
        }
 
        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(4, inUse ? 1L: 0L);
        }
 
        Boolean isOnline = entity.getIsOnline();
        if (isOnline != null) {
            stmt.bindLong(5, isOnline ? 1L: 0L);
        }
 
        Integer keypadType = entity.getKeypadType();
        if (keypadType != null) {
            stmt.bindLong(6, keypadType);
        }
 
        String keypadTypeName = entity.getKeypadTypeName();
        if (keypadTypeName != null) {
            stmt.bindString(7, keypadTypeName);
        }
 
        Boolean tamperStatus = entity.getTamperStatus();
        if (tamperStatus != null) {
            stmt.bindLong(8, tamperStatus ? 1L: 0L);
        }
 
        Integer temperature = entity.getTemperature();
        if (temperature != null) {
            stmt.bindLong(9, temperature);
        }
 
        Integer trouble = entity.getTrouble();
        if (trouble != null) {
            stmt.bindLong(10, trouble);
        }
 
        Float voltage = entity.getVoltage();
        if (voltage != null) {
            stmt.bindDouble(11, voltage);
        }
 
        String keypadName = entity.getKeypadName();
        if (keypadName != null) {
            stmt.bindString(12, keypadName);
        }
        stmt.bindLong(13, entity.getSiteID());
    }

    @Override
    public Long getKey(Keypad entity) {
        // Returns null both for a null entity and for an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public Keypad readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, so this works when the Keypad columns do not start
        // the row; each NULL column becomes null in its boxed field.
        Keypad entity = new Keypad(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // firmware
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // hasProx
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // inUse
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isOnline
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // keypadType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // keypadTypeName
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // tamperStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // temperature
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // trouble
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10), // voltage
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // keypadName
            cursor.getLong(offset + 12) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Keypad entity, int offset) {
        // Refreshes an existing object in place, with the same offsets and null handling as the
        // constructor path, overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirmware(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHasProx(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setInUse(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsOnline(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setKeypadType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setKeypadTypeName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTamperStatus(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setTemperature(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTrouble(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setVoltage(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
        entity.setKeypadName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Read without an isNull check since the SITE_ID column is NOT NULL.
        entity.setSiteID(cursor.getLong(offset + 12));
    }

    @Override
    public boolean hasKey(Keypad entity) {
        // Unlike getKey this needs a non-null entity; true means the entity already carries an id.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset + 0, giving null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Keypad entity, long rowId) {
        // Receives the row id SQLite assigned; storing it in the entity lets a later update or
        // delete of the same object address this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true marks Keypad objects as changeable to the base class, matching the
        // setters used here by updateKeyAfterInsert and the in-place readEntity.
        return true;
    }

}
