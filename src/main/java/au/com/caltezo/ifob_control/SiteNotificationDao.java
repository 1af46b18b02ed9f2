/*
 * Maps IdPair entities to the SITE_NOTIFICATION table through greenDAO's AbstractDao overrides.
 * Positions line up across Properties, createTable, the 1-based binding slots and the cursor
 * offsets: property index i, slot i + 1, offset + i. MAIN_NOTIFICATION_ID and SITE_ID are NOT NULL
 * and mapped to primitive int and long, so they are bound and read with no null check, while id
 * and messageText pass nulls through as SQL NULL.
 */
package au.com.caltezo.ifob_control;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

import app.sitedata.DaoSession;
import app.sitedata.IdPair;

/**
 * DAO for table "SITE_NOTIFICATION".
 */
public class SiteNotificationDao extends AbstractDao<IdPair, Long> {

    public static final String TABLENAME = "SITE_NOTIFICATION";

    /**
     * Properties of entity IdPair.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The primitive int.class and long.class types mark the two columns that createTable
         * declares NOT NULL.
         */
        public final static Property MainNotificationID = new Property(1, int.class, "mainNotificationID", false, "MAIN_NOTIFICATION_ID");
        public final static Property MessageText = new Property(2, String.class, "messageText", false, "MESSAGE_TEXT");
        public final static Property SiteID = new Property(3, long.class, "siteID", false, "SITE_ID");
    }

    /**
     * The session goes only to the base class; no attachEntity override stores it in the entity.
     */
    public SiteNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because the two NOT NULL columns reject missing values, bindValues binds slots 2 and 4
        // on every insert.
        db.execSQL("CREATE TABLE " + constraint + "\"SITE_NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MAIN_NOTIFICATION_ID\" INTEGER NOT NULL ," + // 1: mainNotificationID
                "\"MESSAGE_TEXT\" TEXT," + // 2: messageText
                "\"SITE_ID\" INTEGER NOT NULL );"); // 3: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SITE_NOTIFICATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, IdPair entity) {
        // Clearing first leaves every slot NULL, so a null id (slot 1) lets SQLite assign a new
        // key and a null messageText (slot 3) is stored as NULL rather than as a value left from
        // the previous bind.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMainNotificationID());

        String messageText = entity.getMessageText();
        if (messageText != null) {
            stmt.bindString(3, messageText);
        }

        stmt.bindLong(4, entity.getSiteID());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, IdPair entity) {
        // This mirrors the SQLiteStatement bindValues above, and the binding positions must stay
        // identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMainNotificationID());
 
        String messageText = entity.getMessageText();
        if (messageText != null) {
            stmt.bindString(3, messageText);
        }
        
        stmt.bindLong(4, entity.getSiteID());
    }

    @Override
    public Long getKey(IdPair entity) {
        // Returns null for a null entity or for one whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** @inheritdoc */
    @Override
    public IdPair readEntity(Cursor cursor, int offset) {
        // Positions 1 and 3 are read without isNull because the schema forbids NULL there; the
        // nullable id and messageText use the isNull guard. With offset 0 the four values come
        // from positions 0 to 3.
        IdPair entity = new IdPair( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // mainNotificationID
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageText
                cursor.getLong(offset + 3) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, IdPair entity, int offset) {
        // Overwrites the fields of an existing IdPair in place with the same offsets as the
        // constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMainNotificationID(cursor.getInt(offset + 1));
        entity.setMessageText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSiteID(cursor.getLong(offset + 3));
    }

    @Override
    public boolean hasKey(IdPair entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(IdPair entity, long rowId) {
        // Stores the row id SQLite assigned on insert; since _id is INTEGER PRIMARY KEY, this is
        // the _id value.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
