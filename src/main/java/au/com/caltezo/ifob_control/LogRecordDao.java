/*
 * Maps LogRecord entities to rows of the LOG_RECORD SQLite table for greenDAO's AbstractDao, which
 * calls the binding, reading and key methods here whenever it writes or loads rows. One column
 * sequence ties together the Properties ordinals, the CREATE TABLE column list, the 1-based
 * statement indexes and the 0-based cursor offsets. Every field except the required site ID may be
 * null and is stored as NULL in that case. findBySiteId builds its filtered query once and reuses
 * it, giving each calling thread its own copy.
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
import app.sitedata.LogRecord;

/**
 * DAO for table "LOG_RECORD".
 */

public class LogRecordDao extends AbstractDao<LogRecord, Long> {

    /**
     * Must match the quoted table name written directly into createTable and dropTable.
     */
    public static final String TABLENAME = "LOG_RECORD";

    /**
     * Properties of entity LogRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal N here is read at cursor offset + N and bound at statement index N + 1; Id maps
         * to the _id primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Event = new Property(1, Integer.class, "event", false, "EVENT");
        public final static Property RowCount = new Property(2, Integer.class, "rowCount", false, "ROW_COUNT");
        /**
         * The event time is kept as TEXT, so the table applies no date type or ordering rule to
         * it.
         */
        public final static Property EventTime = new Property(3, String.class, "eventTime", false, "EVENT_TIME");
        public final static Property OriginDesc = new Property(4, String.class, "originDesc", false, "ORIGIN_DESC");
        public final static Property OriginSequence = new Property(5, Integer.class, "originSequence", false, "ORIGIN_SEQUENCE");
        public final static Property Section = new Property(6, String.class, "section", false, "SECTION");
        public final static Property Category = new Property(7, Integer.class, "category", false, "CATEGORY");
        /**
         * Primitive long matching the NOT NULL SITE_ID column, so it is never bound or read as
         * null.
         */
        public final static Property SiteID = new Property(8, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Lazily created by findBySiteId and then shared by all later calls.
     */
    private Query<LogRecord> siteIdQuery;

    /**
     * Hands the configuration and session to AbstractDao, which supplies the inherited CRUD and
     * query methods.
     */
    public LogRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: ifNotExists true yields CREATE TABLE IF NOT EXISTS "LOG_RECORD" (...), so
        // running it against an existing table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Changing this list means changing the Properties ordinals, both bindValues overloads and
        // both readEntity methods in the same way.
        db.execSQL("CREATE TABLE " + constraint + "\"LOG_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EVENT\" INTEGER," + // 1: event
                "\"ROW_COUNT\" INTEGER," + // 2: rowCount
                "\"EVENT_TIME\" TEXT," + // 3: eventTime
                "\"ORIGIN_DESC\" TEXT," + // 4: originDesc
                "\"ORIGIN_SEQUENCE\" INTEGER," + // 5: originSequence
                "\"SECTION\" TEXT," + // 6: section
                "\"CATEGORY\" INTEGER," + // 7: category
                "\"SITE_ID\" INTEGER NOT NULL );"); // 8: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Example: ifExists false yields DROP TABLE "LOG_RECORD", which SQLite rejects when the
        // table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOG_RECORD\"";
        db.execSQL(sql);
    }

    /**
     * Returns the log records stored for the given site ID.
     */
    public List<LogRecord> findBySiteId(long siteID) {
        // The lock covers only the one-time build so concurrent first calls create a single query.
        synchronized (this) {
            if (siteIdQuery == null) {
                QueryBuilder<LogRecord> queryBuilder = queryBuilder();
                // Binding null here only reserves parameter 0; the real site ID is set on each
                // call.
                queryBuilder.where(Properties.SiteID.eq(null));
                siteIdQuery = queryBuilder.build();
            }
        }
        // A per-thread instance keeps one thread's setParameter from affecting a query another
        // thread is running.
        Query<LogRecord> query = siteIdQuery.forCurrentThread();
        query.setParameter(0, siteID);
        return query.list();
    }

    /**
     * Clearing first means a null field is left as NULL instead of inheriting the last entity's
     * binding; without a key, the AUTOINCREMENT column supplies the id.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LogRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer event = entity.getEvent();
        if (event != null) {
            // Integer fields bind as long; e.g. event at ordinal 1 goes to index 2.
            stmt.bindLong(2, event);
        }
 
        Integer rowCount = entity.getRowCount();
        if (rowCount != null) {
            stmt.bindLong(3, rowCount);
        }
 
        String eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindString(4, eventTime);
        }
 
        String originDesc = entity.getOriginDesc();
        if (originDesc != null) {
            stmt.bindString(5, originDesc);
        }
 
        Integer originSequence = entity.getOriginSequence();
        if (originSequence != null) {
            stmt.bindLong(6, originSequence);
        }
 
        String section = entity.getSection();
        if (section != null) {
            stmt.bindString(7, section);
        }
 
        Integer category = entity.getCategory();
        if (category != null) {
            stmt.bindLong(8, category);
        }
        // Required field at ordinal 8, so index 9; it needs no null check because getSiteID
        // returns a primitive.
        stmt.bindLong(9, entity.getSiteID());
    }

    /**
     * Mirror of the SQLiteStatement overload for greenDAO's Database abstraction; any change to
     * one must be made to the other.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LogRecord entity) {
        stmt.clearBindings(); // clear previous bindings
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer event = entity.getEvent();
        if (event != null) {
            stmt.bindLong(2, event);
        }
 
        Integer rowCount = entity.getRowCount();
        if (rowCount != null) {
            stmt.bindLong(3, rowCount);
        }
 
        String eventTime = entity.getEventTime();
        if (eventTime != null) {
            stmt.bindString(4, eventTime);
        }
 
        String originDesc = entity.getOriginDesc();
        if (originDesc != null) {
            stmt.bindString(5, originDesc);
        }
 
        Integer originSequence = entity.getOriginSequence();
        if (originSequence != null) {
            stmt.bindLong(6, originSequence);
        }
 
        String section = entity.getSection();
        if (section != null) {
            stmt.bindString(7, section);
        }
 
        Integer category = entity.getCategory();
        if (category != null) {
            stmt.bindLong(8, category);
        }
        stmt.bindLong(9, entity.getSiteID());
    }

    @Override
    public Long getKey(LogRecord entity) {
        // Null-safe: a null entity and an unsaved entity both give a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public LogRecord readEntity(Cursor cursor, int offset) {
        // Reads from offset onward so the LogRecord columns can sit after other columns in a
        // joined row; the NULL check keeps missing values as null instead of 0 or an empty string.
        LogRecord entity = new LogRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // event
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // rowCount
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // originDesc
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // originSequence
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // section
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // category
            cursor.getLong(offset + 8) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LogRecord entity, int offset) {
        // Overwrites every field of the given object, including the id, with the row's values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEvent(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setRowCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setEventTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOriginDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOriginSequence(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSection(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCategory(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        // The NOT NULL column lets this be read directly as a long.
        entity.setSiteID(cursor.getLong(offset + 8));
    }

    @Override
    public boolean hasKey(LogRecord entity) {
        // Requires a non-null entity; a null id means the record has not been inserted.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only the key column at offset + 0 is read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(LogRecord entity, long rowId) {
        // Stores the new row id on the entity, so later updates and deletes of that object find
        // its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells the base class LogRecord objects may be changed in place, as the setters in
        // updateKeyAfterInsert and readEntity do.
        return true;
    }

}
