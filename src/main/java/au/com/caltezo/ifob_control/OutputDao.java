/*
 * Maps Output entities to rows of the OUTPUT table for greenDAO. Properties gives each column's
 * ordinal and name, and createTable declares the columns in that order. The two bindValues
 * overloads write an entity into a statement at 1-based index ordinal + 1, and the readEntity
 * overloads rebuild one from cursor columns at offset + ordinal. Nullable fields are bound only
 * when non-null, so after clearBindings they are stored as NULL and read back as null.
 * findBySiteId lazily builds one shared query filtered on SITE_ID and gives each thread its own
 * copy.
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
import app.sitedata.Output;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * greenDAO mapping for the OUTPUT table. The column order in Properties, createTable, both binders
 * and readEntity must stay aligned.
 */
public class OutputDao extends AbstractDao<Output, Long> {

    /**
     * The same name is written out literally in createTable and dropTable, so changing it means
     * changing those strings too.
     */
    public static final String TABLENAME = "OUTPUT";

    /**
     * Built on first use in findBySiteId and shared by every later call; its creation is guarded
     * by synchronized.
     */
    private Query<Output> siteQuery;

    /**
     * The config carries the table metadata that AbstractDao uses with the methods below.
     */
    public OutputDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Each ordinal is the cursor column read in readEntity. The statement bind index is ordinal +
     * 1; for example, OutputName at ordinal 11 is bound at index 12.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ConnectionOk = new Property(1, Boolean.class, "connectionOk", false, "CONNECTION_OK");
        public final static Property ConnectionTrouble = new Property(2, Boolean.class, "connectionTrouble", false, "CONNECTION_TROUBLE");
        public final static Property ControlledByTimeZone = new Property(3, Boolean.class, "controlledByTimeZone", false, "CONTROLLED_BY_TIME_ZONE");
        public final static Property Horn = new Property(4, Boolean.class, "horn", false, "HORN");
        public final static Property InOverload = new Property(5, Boolean.class, "inOverload", false, "IN_OVERLOAD");
        public final static Property Missing = new Property(6, Boolean.class, "missing", false, "MISSING");
        public final static Property OutputImage = new Property(7, Boolean.class, "outputImage", false, "OUTPUT_IMAGE");
        /**
         * Integer fields are written with bindLong and read back with getInt.
         */
        public final static Property OutputState = new Property(8, Integer.class, "outputState", false, "OUTPUT_STATE");
        public final static Property OverCurrent = new Property(9, Boolean.class, "overCurrent", false, "OVER_CURRENT");
        public final static Property Triggered = new Property(10, Boolean.class, "triggered", false, "TRIGGERED");
        public final static Property OutputName = new Property(11, String.class, "outputName", false, "OUTPUT_NAME");
        public final static Property InUse = new Property(12, Boolean.class, "inUse", false, "IN_USE");
        public final static Property PageNum = new Property(13, Integer.class, "pageNum", false, "PAGE_NUM");
        public final static Property OutputID = new Property(14, Integer.class, "outputID", false, "OUTPUT_ID");
        /**
         * Primitive long, matching the NOT NULL column, so readEntity reads it without a null
         * check.
         */
        public final static Property SiteID = new Property(15, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * With ifNotExists true, the statement does nothing on an existing table instead of failing.
     * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. Only SITE_ID is NOT NULL;
     * every other column accepts NULL, which maps to a null field.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"OUTPUT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONNECTION_OK\" INTEGER," + // 1: connectionOk
                "\"CONNECTION_TROUBLE\" INTEGER," + // 2: connectionTrouble
                "\"CONTROLLED_BY_TIME_ZONE\" INTEGER," + // 3: controlledByTimeZone
                "\"HORN\" INTEGER," + // 4: horn
                "\"IN_OVERLOAD\" INTEGER," + // 5: inOverload
                "\"MISSING\" INTEGER," + // 6: missing
                "\"OUTPUT_IMAGE\" INTEGER," + // 7: outputImage
                "\"OUTPUT_STATE\" INTEGER," + // 8: outputState
                "\"OVER_CURRENT\" INTEGER," + // 9: overCurrent
                "\"TRIGGERED\" INTEGER," + // 10: triggered
                "\"OUTPUT_NAME\" TEXT," + // 11: outputName
                "\"IN_USE\" INTEGER," + // 12: inUse
                "\"PAGE_NUM\" INTEGER," + // 13: pageNum
                "\"OUTPUT_ID\" INTEGER," + // 14: outputID
                "\"SITE_ID\" INTEGER NOT NULL );"); // 15: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OUTPUT\"";
        db.execSQL(sql);
    }

    /**
     * Returns every output whose SITE_ID equals siteID; for example, findBySiteId(5) sets
     * parameter 0 to 5 and lists all rows with SITE_ID 5. The result is empty when none match.
     */
    public List<Output> findBySiteId(long siteID) {
        synchronized (this) {
            if (siteQuery == null) {
                QueryBuilder<Output> queryBuilder = queryBuilder();
                // The null here is only a placeholder for the first where-parameter, which each
                // call fills with setParameter(0, siteID).
                queryBuilder.where(Properties.SiteID.eq(null));
                siteQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own query instance, so setting the
        // parameter here cannot change a query running on another thread.
        Query<Output> query = siteQuery.forCurrentThread();
        query.setParameter(0, siteID);
        return query.list();
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Output entity) {
        // Statements are reused; clearing resets every parameter to NULL, so a null field does not
        // keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Leaving id unbound (NULL) on insert lets SQLite assign it, and updateKeyAfterInsert
            // then stores it on the entity.
            stmt.bindLong(1, id);
        }

        Boolean connectionOk = entity.getConnectionOk();
        if (connectionOk != null) {
            // Booleans are stored as 1 or 0, and readEntity reads any nonzero value back as true.
            stmt.bindLong(2, connectionOk ? 1L : 0L);
        }

        Boolean connectionTrouble = entity.getConnectionTrouble();
        if (connectionTrouble != null) {
            stmt.bindLong(3, connectionTrouble ? 1L : 0L);
        }

        Boolean controlledByTimeZone = entity.getControlledByTimeZone();
        if (controlledByTimeZone != null) {
            stmt.bindLong(4, controlledByTimeZone ? 1L : 0L);
        }

        Boolean horn = entity.getHorn();
        if (horn != null) {
            stmt.bindLong(5, horn ? 1L : 0L);
        }

        Boolean inOverload = entity.getInOverload();
        if (inOverload != null) {
            stmt.bindLong(6, inOverload ? 1L : 0L);
        }

        Boolean missing = entity.getMissing();
        if (missing != null) {
            stmt.bindLong(7, missing ? 1L : 0L);
        }

        Boolean outputImage = entity.getOutputImage();
        if (outputImage != null) {
            stmt.bindLong(8, outputImage ? 1L : 0L);
        }

        Integer outputState = entity.getOutputState();
        if (outputState != null) {
            // Stored as a long in the INTEGER column; readEntity reads it back with getInt.
            stmt.bindLong(9, outputState.intValue());
        }

        Boolean overCurrent = entity.getOverCurrent();
        if (overCurrent != null) {
            stmt.bindLong(10, overCurrent ? 1L : 0L);
        }

        Boolean triggered = entity.getTriggered();
        if (triggered != null) {
            stmt.bindLong(11, triggered ? 1L : 0L);
        }

        String outputName = entity.getOutputName();
        if (outputName != null) {
            // The only TEXT column; an empty string is stored as is, unlike null, which is left as
            // NULL.
            stmt.bindString(12, outputName);
        }

        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(13, inUse ? 1L : 0L);
        }

        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(14, pageNum.intValue());
        }

        Integer outputID = entity.getOutputID();
        if (outputID != null) {
            stmt.bindLong(15, outputID.intValue());
        }
        // Bound with no null check, to match the NOT NULL SITE_ID column and the primitive long
        // property.
        stmt.bindLong(16, entity.getSiteID());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Output entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Boolean connectionOk = entity.getConnectionOk();
        if (connectionOk != null) {
            stmt.bindLong(2, connectionOk ? 1L : 0L);
        }

        Boolean connectionTrouble = entity.getConnectionTrouble();
        if (connectionTrouble != null) {
            stmt.bindLong(3, connectionTrouble ? 1L : 0L);
        }

        Boolean controlledByTimeZone = entity.getControlledByTimeZone();
        if (controlledByTimeZone != null) {
            stmt.bindLong(4, controlledByTimeZone ? 1L : 0L);
        }

        Boolean horn = entity.getHorn();
        if (horn != null) {
            stmt.bindLong(5, horn ? 1L : 0L);
        }

        Boolean inOverload = entity.getInOverload();
        if (inOverload != null) {
            stmt.bindLong(6, inOverload ? 1L : 0L);
        }

        Boolean missing = entity.getMissing();
        if (missing != null) {
            stmt.bindLong(7, missing ? 1L : 0L);
        }

        Boolean outputImage = entity.getOutputImage();
        if (outputImage != null) {
            stmt.bindLong(8, outputImage ? 1L : 0L);
        }

        Integer outputState = entity.getOutputState();
        if (outputState != null) {
            stmt.bindLong(9, outputState.intValue());
        }

        Boolean overCurrent = entity.getOverCurrent();
        if (overCurrent != null) {
            stmt.bindLong(10, overCurrent ? 1L : 0L);
        }

        Boolean triggered = entity.getTriggered();
        if (triggered != null) {
            stmt.bindLong(11, triggered ? 1L : 0L);
        }

        String outputName = entity.getOutputName();
        if (outputName != null) {
            stmt.bindString(12, outputName);
        }

        Boolean inUse = entity.getInUse();
        if (inUse != null) {
            stmt.bindLong(13, inUse ? 1L : 0L);
        }

        Integer pageNum = entity.getPageNum();
        if (pageNum != null) {
            stmt.bindLong(14, pageNum.intValue());
        }

        Integer outputID = entity.getOutputID();
        if (outputID != null) {
            stmt.bindLong(15, outputID.intValue());
        }
        // SITE_ID is bound unconditionally here as well.
        stmt.bindLong(16, entity.getSiteID());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is this entity's first column in the cursor; it is nonzero when columns of other
        // entities come before it, as in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Output readEntity(Cursor cursor, int offset) {
        // Argument order must match the Output constructor. Booleans are decoded with getShort()
        // != 0: a stored 1 gives true, 0 gives false, and NULL gives null.
        Output entity = new Output(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // connectionOk
                cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // connectionTrouble
                cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // controlledByTimeZone
                cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // horn
                cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // inOverload
                cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // missing
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // outputImage
                cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // outputState
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // overCurrent
                cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // triggered
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // outputName
                cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // inUse
                cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // pageNum
                cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // outputID
                cursor.getLong(offset + 15) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Output entity, int offset) {
        // Fills an existing entity in place with the same column decoding as the constructor-based
        // overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConnectionOk(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setConnectionTrouble(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setControlledByTimeZone(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setHorn(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setInOverload(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setMissing(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setOutputImage(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setOutputState(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setOverCurrent(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTriggered(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setOutputName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setInUse(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setPageNum(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setOutputID(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setSiteID(cursor.getLong(offset + 15));
    }

    @Override
    public boolean hasKey(Output entity) {
        // An entity with a null id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final Long updateKeyAfterInsert(Output entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so SQLite's rowid is its value, and the entity takes it
        // as its id after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Output entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets stored rows be changed through update calls, which reuse the
        // bindValues methods.
        return true;
    }
}
