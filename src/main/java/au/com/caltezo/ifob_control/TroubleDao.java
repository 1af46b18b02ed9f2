/*
 * Maps Trouble entities to the TROUBLE table through greenDAO's AbstractDao overrides, and adds
 * findBySiteId to list the rows belonging to one site. Column positions agree across Properties,
 * createTable, the 1-based binding slots and the cursor offsets: index i, slot i + 1, offset + i.
 * SITE_ID is the only NOT NULL data column, mapped to a primitive long and bound and read without
 * a null check, while the other columns pass nulls through as SQL NULL. findBySiteId builds its
 * query once, caches it in siteQuery and fills in the site id on each call.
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
import app.sitedata.Trouble;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "TROUBLE".
*/
public class TroubleDao extends AbstractDao<Trouble, Long> {

    public static final String TABLENAME = "TROUBLE";

    /**
     * Properties of entity Trouble.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TroubleID = new Property(1, Integer.class, "troubleID", false, "TROUBLE_ID");
        public final static Property TroubleDevice = new Property(2, Integer.class, "troubleDevice", false, "TROUBLE_DEVICE");
        public final static Property TroubleType = new Property(3, Integer.class, "troubleType", false, "TROUBLE_TYPE");
        public final static Property TroubleShortDesc = new Property(4, String.class, "troubleShortDesc", false, "TROUBLE_SHORT_DESC");
        /**
         * long.class marks SITE_ID as non-nullable, matching NOT NULL in createTable and the
         * unguarded reads at offset + 5.
         */
        public final static Property SiteID = new Property(5, long.class, "siteID", false, "SITE_ID");
    }


    public TroubleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TROUBLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TROUBLE_ID\" INTEGER," + // 1: troubleID
                "\"TROUBLE_DEVICE\" INTEGER," + // 2: troubleDevice
                "\"TROUBLE_TYPE\" INTEGER," + // 3: troubleType
                "\"TROUBLE_SHORT_DESC\" TEXT," + // 4: troubleShortDesc
                "\"SITE_ID\" INTEGER NOT NULL );"); // 5: siteID
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TROUBLE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Trouble entity) {
        // Clearing first leaves each slot NULL, so skipped null fields are stored as NULL instead
        // of keeping the previous entity's bound values. Slot numbers are property index + 1, e.g.
        // troubleShortDesc (index 4) binds to slot 5.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer troubleID = entity.getTroubleID();
        if (troubleID != null) {
            stmt.bindLong(2, troubleID);
        }
 
        Integer troubleDevice = entity.getTroubleDevice();
        if (troubleDevice != null) {
            stmt.bindLong(3, troubleDevice);
        }
 
        Integer troubleType = entity.getTroubleType();
        if (troubleType != null) {
            stmt.bindLong(4, troubleType);
        }
 
        String troubleShortDesc = entity.getTroubleShortDesc();
        if (troubleShortDesc != null) {
            stmt.bindString(5, troubleShortDesc);
        }
        // SITE_ID at slot 6 is bound unconditionally, satisfying its NOT NULL constraint.
        stmt.bindLong(6, entity.getSiteID());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Trouble entity) {
        // The binding order here must match the SQLiteStatement bindValues, since both write the
        // same 1-based positions.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer troubleID = entity.getTroubleID();
        if (troubleID != null) {
            stmt.bindLong(2, troubleID);
        }
 
        Integer troubleDevice = entity.getTroubleDevice();
        if (troubleDevice != null) {
            stmt.bindLong(3, troubleDevice);
        }
 
        Integer troubleType = entity.getTroubleType();
        if (troubleType != null) {
            stmt.bindLong(4, troubleType);
        }
 
        String troubleShortDesc = entity.getTroubleShortDesc();
        if (troubleShortDesc != null) {
            stmt.bindString(5, troubleShortDesc);
        }
        
        stmt.bindLong(6, entity.getSiteID());
    }

    @Override
    public Long getKey(Trouble entity) {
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
    public Trouble readEntity(Cursor cursor, int offset) {
        // Reads positions offset + 0 through offset + 5; only siteID skips the isNull check
        // because its column is NOT NULL. For example, with offset 0 siteID comes from position 5.
        Trouble entity = new Trouble( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // troubleID
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // troubleDevice
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // troubleType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // troubleShortDesc
            cursor.getLong(offset + 5) // siteID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Trouble entity, int offset) {
        // Refills an existing Trouble in place using the same offsets as the constructor-based
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTroubleID(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTroubleDevice(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTroubleType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTroubleShortDesc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSiteID(cursor.getLong(offset + 5));
    }

    @Override
    public boolean hasKey(Trouble entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Trouble entity, long rowId) {
        // Writes the SQLite-assigned row id into the entity and returns it as the key; since _id
        // is INTEGER PRIMARY KEY, this is the _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** Internal query to resolve the "trouble" List for the siteId of Trouble. */
    @SuppressWarnings({ "unchecked", "deprecation" })
    public List<Trouble> findBySiteId(long siteID) {
        // The lock ensures only the first caller builds the shared query, so concurrent first
        // calls do not both build and overwrite siteQuery.
        synchronized (this) {
            if (siteQuery == null) {
                QueryBuilder<Trouble> queryBuilder = queryBuilder();
                // eq(null) adds a placeholder parameter for SITE_ID; its value is supplied later
                // through setParameter rather than fixed at build time.
                queryBuilder.where(Properties.SiteID.eq(null));
                siteQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter here does not change the value another thread is using with the shared
        // siteQuery.
        Query<Trouble> query = siteQuery.forCurrentThread();
        // Index 0 is the first and only placeholder, the one from the where clause above. For
        // example, siteID 7 makes list return every Trouble whose SITE_ID is 7, or an empty list
        // if none match.
        query.setParameter(0, siteID);
        return query.list();
    }

    /**
     * Cached query built on the first findBySiteId call and null until then; its creation is
     * guarded by the lock on this DAO.
     */
    private Query<Trouble> siteQuery;

}
