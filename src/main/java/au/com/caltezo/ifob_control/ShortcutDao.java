/*
 * Maps Shortcut entities to and from the SHORTCUT SQLite table for greenDAO's AbstractDao, which
 * calls these overrides when it inserts, updates and loads rows. The Properties positions, the
 * column order in createTable, the 1-based binding slots in both bindValues methods and the cursor
 * offsets in both readEntity methods all describe the same eight columns. A column at property
 * index i is bound to slot i + 1 and read from offset + i. Every column other than the key is
 * nullable, and a null field is left unbound rather than written, while entities passing through
 * attachEntity are handed this DAO's session.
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
import app.sitedata.Shortcut;

/** 
 * DAO for table "SHORTCUT".
*/
public class ShortcutDao extends AbstractDao<Shortcut, Long> {

    /**
     * Table name, matching the quoted name that createTable and dropTable build into their SQL.
     */
    public static final String TABLENAME = "SHORTCUT";

    /**
     * Properties of entity Shortcut.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each entry equals the column's position in createTable and its
         * cursor offset in readEntity, so reorder all three together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Only Id is flagged as primary key (the fourth argument); the other seven properties map
         * nullable reference-typed fields.
         */
        public final static Property Index = new Property(1, Integer.class, "index", false, "INDEX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property AreaOperation = new Property(3, Integer.class, "areaOperation", false, "AREA_OPERATION");
        public final static Property SiteID = new Property(4, Long.class, "siteID", false, "SITE_ID");
        public final static Property AreaID = new Property(5, Long.class, "areaID", false, "AREA_ID");
        public final static Property DoorID = new Property(6, Long.class, "doorID", false, "DOOR_ID");
        public final static Property OutputID = new Property(7, Long.class, "outputID", false, "OUTPUT_ID");
    }

    /**
     * Session from the constructor, kept here so attachEntity can give it to each entity; the base
     * class receives it as well.
     */
    private DaoSession daoSession;


    public ShortcutDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true this adds "IF NOT EXISTS ", so calling createTable on a database
        // that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are double-quoted, which also lets INDEX, an SQL keyword, serve as a column
        // name. _id as INTEGER PRIMARY KEY is SQLite's rowid alias, so its value is the row id
        // that updateKeyAfterInsert receives.
        db.execSQL("CREATE TABLE " + constraint + "\"SHORTCUT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"INDEX\" INTEGER," + // 1: index
                "\"NAME\" TEXT," + // 2: name
                "\"AREA_OPERATION\" INTEGER," + // 3: areaOperation
                "\"SITE_ID\" INTEGER," + // 4: siteID
                "\"AREA_ID\" INTEGER," + // 5: areaID
                "\"DOOR_ID\" INTEGER," + // 6: doorID
                "\"OUTPUT_ID\" INTEGER);"); // 7: outputID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHORTCUT\"";
        db.execSQL(sql);
    }


    /**
     * Runs the base attach first, then stores the session in the entity, so an entity obtained
     * through this DAO can reach the same session.
     */
    @Override
    protected final void attachEntity(Shortcut entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Shortcut entity) {
        // Clearing leaves every slot NULL, which is why a null field below is simply skipped;
        // without it a null name would keep the previous entity's bound name. Slot numbers are
        // property index + 1, e.g. name (index 2) goes to slot 3.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so SQLite assigns the next AUTOINCREMENT key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(2, index);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer areaOperation = entity.getAreaOperation();
        if (areaOperation != null) {
            stmt.bindLong(4, areaOperation);
        }
 
        Long siteID = entity.getSiteID();
        if (siteID != null) {
            stmt.bindLong(5, siteID);
        }
 
        Long areaID = entity.getAreaID();
        if (areaID != null) {
            stmt.bindLong(6, areaID);
        }
 
        Long doorID = entity.getDoorID();
        if (doorID != null) {
            stmt.bindLong(7, doorID);
        }
 
        Long outputID = entity.getOutputID();
        if (outputID != null) {
            stmt.bindLong(8, outputID);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Shortcut entity) {
        // Same slot layout as the SQLiteStatement version above; both must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(2, index);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer areaOperation = entity.getAreaOperation();
        if (areaOperation != null) {
            stmt.bindLong(4, areaOperation);
        }
 
        Long siteID = entity.getSiteID();
        if (siteID != null) {
            stmt.bindLong(5, siteID);
        }
 
        Long areaID = entity.getAreaID();
        if (areaID != null) {
            stmt.bindLong(6, areaID);
        }
 
        Long doorID = entity.getDoorID();
        if (doorID != null) {
            stmt.bindLong(7, doorID);
        }
 
        Long outputID = entity.getOutputID();
        if (outputID != null) {
            stmt.bindLong(8, outputID);
        }
    }

    /**
     * Returns null for a null entity or for one whose id is still null.
     */
    @Override
    public Long getKey(Shortcut entity) {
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
    public Shortcut readEntity(Cursor cursor, int offset) {
        // Field i is read from cursor position offset + i, so with offset 0 the columns are 0 to
        // 7, and with offset 3 (another table's columns in front) they are 3 to 10. Each value is
        // checked with isNull first so SQL NULL stays a Java null.
        Shortcut entity = new Shortcut( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // index
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // areaOperation
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // siteID
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // areaID
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // doorID
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // outputID
        );
        return entity;
    }

    /**
     * Overwrites all eight fields of an existing object in place, using the same offsets as the
     * constructor-based readEntity above.
     */
    @Override
    public void readEntity(Cursor cursor, Shortcut entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIndex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAreaOperation(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSiteID(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setAreaID(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setDoorID(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setOutputID(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    /**
     * Unlike getKey, this dereferences entity without a null check, so callers must pass a
     * non-null entity.
     */
    @Override
    public boolean hasKey(Shortcut entity) {
        return entity.getId() != null;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Shortcut entity, long rowId) {
        // Copies the new row id into the entity and returns it as the key; because _id aliases the
        // rowid, this equals the stored _id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, matching position 0 of Properties.Id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

}
