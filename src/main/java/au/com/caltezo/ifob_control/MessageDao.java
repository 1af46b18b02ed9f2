/*
 * Maps Message entities to rows of the MESSAGE SQLite table for greenDAO's AbstractDao, which
 * calls these binding, reading and key methods to write and load rows. The Properties ordinals,
 * the column order in createTable, the 1-based bind indexes and the 0-based cursor offsets must
 * all stay in one order. Text and flag fields are optional and stored as NULL when absent, with
 * the two flags kept as 1 or 0, while the site ID is required. findBySiteId builds a single
 * parameterised query on first use and runs a thread-local copy of it each time.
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
import app.sitedata.Message;

/**
 * DAO for table "MESSAGE".
 */

public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Must match the quoted name used in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal doubles as the cursor offset in readEntity; the statement index is ordinal
         * + 1, and Id maps to the _id primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PushMessageID = new Property(1, String.class, "pushMessageID", false, "PUSH_MESSAGE_ID");
        public final static Property MyalarmMessageID = new Property(2, String.class, "myalarmMessageID", false, "MYALARM_MESSAGE_ID");
        public final static Property Subject = new Property(3, String.class, "subject", false, "SUBJECT");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        /**
         * Both date-time fields are plain TEXT, so the table applies no date handling to them.
         */
        public final static Property MessageDateTime = new Property(5, String.class, "messageDateTime", false, "MESSAGE_DATE_TIME");
        public final static Property PushedDateTime = new Property(6, String.class, "pushedDateTime", false, "PUSHED_DATE_TIME");
        /**
         * Read and IsAlarm are Booleans stored as INTEGER 1 or 0.
         */
        public final static Property Read = new Property(7, Boolean.class, "read", false, "READ");
        public final static Property IsAlarm = new Property(8, Boolean.class, "isAlarm", false, "IS_ALARM");
        /**
         * Primitive long backed by a NOT NULL column, so it never takes a null value.
         */
        public final static Property SiteID = new Property(9, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * Created once by findBySiteId and reused by every later call.
     */
    private Query<Message> siteIdQuery;

    /**
     * Forwards the configuration and session to AbstractDao, which provides the inherited insert,
     * load and query operations.
     */
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: ifNotExists true yields CREATE TABLE IF NOT EXISTS "MESSAGE" (...), which skips
        // creation when the table is already present.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column list order must equal the Properties ordinals, since readEntity uses offset +
        // ordinal to find each value.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PUSH_MESSAGE_ID\" TEXT," + // 1: pushMessageID
                "\"MYALARM_MESSAGE_ID\" TEXT," + // 2: myalarmMessageID
                "\"SUBJECT\" TEXT," + // 3: subject
                "\"CONTENT\" TEXT," + // 4: content
                "\"MESSAGE_DATE_TIME\" TEXT," + // 5: messageDateTime
                "\"PUSHED_DATE_TIME\" TEXT," + // 6: pushedDateTime
                "\"READ\" INTEGER," + // 7: read
                "\"IS_ALARM\" INTEGER," + // 8: isAlarm
                "\"SITE_ID\" INTEGER NOT NULL );"); // 9: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Example: ifExists true yields DROP TABLE IF EXISTS "MESSAGE", which succeeds even when
        // the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /**
     * Returns the messages stored for the given site ID.
     */
    public List<Message> findBySiteId(long siteID) {
        // Synchronization guards only the lazy construction so that concurrent first calls build
        // one query between them.
        synchronized (this) {
            if (siteIdQuery == null) {
                QueryBuilder<Message> queryBuilder = queryBuilder();
                // The null argument creates parameter 0 as a placeholder, which is replaced with
                // the real site ID below.
                queryBuilder.where(Properties.SiteID.eq(null));
                siteIdQuery = queryBuilder.build();
            }
        }
        // A thread-local instance stops one caller's parameter from leaking into a query another
        // thread is running.
        Query<Message> query = siteIdQuery.forCurrentThread();
        query.setParameter(0, siteID);
        // Returns all messages whose SITE_ID matches, or an empty list.
        return query.list();
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        // Cleared so a field that is null now binds as NULL, not as whatever the previous message
        // left in that slot; an unset id leaves the AUTOINCREMENT column to choose one.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pushMessageID = entity.getPushMessageID();
        if (pushMessageID != null) {
            stmt.bindString(2, pushMessageID);
        }
 
        String myalarmMessageID = entity.getMyalarmMessageID();
        if (myalarmMessageID != null) {
            stmt.bindString(3, myalarmMessageID);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(4, subject);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        String messageDateTime = entity.getMessageDateTime();
        if (messageDateTime != null) {
            stmt.bindString(6, messageDateTime);
        }
 
        String pushedDateTime = entity.getPushedDateTime();
        if (pushedDateTime != null) {
            stmt.bindString(7, pushedDateTime);
        }
 
        Boolean read = entity.getRead();
        if (read != null) {
            // Example: read false binds 0 at index 8, and readEntity gives false back because
            // getShort(offset + 7) is 0.
            stmt.bindLong(8, read ? 1L: 0L);
        }
 
        Boolean isAlarm = entity.getIsAlarm();
        if (isAlarm != null) {
            stmt.bindLong(9, isAlarm ? 1L: 0L);
        }
        // Required site ID, ordinal 9 at index 10, bound without a null check because getSiteID
        // returns a primitive.
        stmt.bindLong(10, entity.getSiteID());
    }

    /**
     * Same field order and indexes as the SQLiteStatement overload, through greenDAO's Database
     * statement type; keep the two in step.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        stmt.clearBindings(); // clear previous bindings
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pushMessageID = entity.getPushMessageID();
        if (pushMessageID != null) {
            stmt.bindString(2, pushMessageID);
        }
 
        String myalarmMessageID = entity.getMyalarmMessageID();
        if (myalarmMessageID != null) {
            stmt.bindString(3, myalarmMessageID);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(4, subject);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
 
        String messageDateTime = entity.getMessageDateTime();
        if (messageDateTime != null) {
            stmt.bindString(6, messageDateTime);
        }
 
        String pushedDateTime = entity.getPushedDateTime();
        if (pushedDateTime != null) {
            stmt.bindString(7, pushedDateTime);
        }
 
        Boolean read = entity.getRead();
        if (read != null) {
            stmt.bindLong(8, read ? 1L: 0L);
        }
 
        Boolean isAlarm = entity.getIsAlarm();
        if (isAlarm != null) {
            stmt.bindLong(9, isAlarm ? 1L: 0L);
        }
        stmt.bindLong(10, entity.getSiteID());
    }

    @Override
    public Long getKey(Message entity) {
        // Gives null for a null entity and for a message that has not been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Starts reading at offset so the message columns need not lead the row; NULL columns
        // become null, and any non-zero flag value becomes true.
        Message entity = new Message(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pushMessageID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // myalarmMessageID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subject
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // messageDateTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pushedDateTime
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // read
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isAlarm
            cursor.getLong(offset + 9) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites every field of the existing object, including its id, from the current cursor
        // row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPushMessageID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMyalarmMessageID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubject(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessageDateTime(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPushedDateTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRead(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setIsAlarm(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        // Read directly because the SITE_ID column is declared NOT NULL.
        entity.setSiteID(cursor.getLong(offset + 9));
    }

    @Override
    public boolean hasKey(Message entity) {
        // Expects a non-null entity; a non-null id means the message already has a row.
        return entity.getId() != null;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset + 0, or null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(Message entity, long rowId) {
        // Stores the id SQLite assigned, so later updates and deletes through this object target
        // the new row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Reports Message objects as changeable in place, matching the setters used by
        // updateKeyAfterInsert and the in-place readEntity.
        return true;
    }

}
