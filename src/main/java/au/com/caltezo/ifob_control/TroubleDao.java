package au.com.caltezo.ifob_control;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.database.DatabaseStatement;

import p3.a_2;
import p3.g_2;

import app.sitedata.DaoSession;
import sitedata.Trouble;

import s3.e_2;
import s3.f_2;

/** 
 * DAO for table "TROUBLE".
*/
public class TroubleDao extends a_2<Trouble, Long> {

    public static final String TABLENAME = "TROUBLE";

    /**
     * Properties of entity Trouble.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 TroubleID = new g_2(1, Integer.class, "troubleID", false, "TROUBLE_ID");
        public final static g_2 TroubleDevice = new g_2(2, Integer.class, "troubleDevice", false, "TROUBLE_DEVICE");
        public final static g_2 TroubleType = new g_2(3, Integer.class, "troubleType", false, "TROUBLE_TYPE");
        public final static g_2 TroubleShortDesc = new g_2(4, String.class, "troubleShortDesc", false, "TROUBLE_SHORT_DESC");
        /**
         * Only SITE_ID is declared long, matching its NOT NULL column, and the other fields are
         * nullable wrappers.
         */
        public final static g_2 SiteID = new g_2(5, long.class, "siteID", false, "SITE_ID");
    }


    public TroubleDao(r3.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.d("CREATE TABLE " + constraint + "\"TROUBLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TROUBLE_ID\" INTEGER," + // 1: troubleID
                "\"TROUBLE_DEVICE\" INTEGER," + // 2: troubleDevice
                "\"TROUBLE_TYPE\" INTEGER," + // 3: troubleType
                "\"TROUBLE_SHORT_DESC\" TEXT," + // 4: troubleShortDesc
                "\"SITE_ID\" INTEGER NOT NULL );"); // 5: siteID
    }

    /** @inheritdoc */
    @Override
    protected final void d(SQLiteStatement stmt, Trouble entity) {
        // Clearing keeps a skipped optional slot NULL instead of carrying over the last bound
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Without an id, AUTOINCREMENT chooses the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer troubleID = entity.getTypeCode();
        if (troubleID != null) {
            stmt.bindLong(2, troubleID);
        }
 
        Integer troubleDevice = entity.getZoneId();
        if (troubleDevice != null) {
            stmt.bindLong(3, troubleDevice);
        }
 
        Integer troubleType = entity.getAreaId();
        if (troubleType != null) {
            stmt.bindLong(4, troubleType);
        }
 
        String troubleShortDesc = entity.getDescription();
        if (troubleShortDesc != null) {
            stmt.bindString(5, troubleShortDesc);
        }
        // Position 6 feeds the NOT NULL SITE_ID column, so it has no null check.
        stmt.bindLong(6, entity.getTimestamp());
    }

    /** @inheritdoc */
    @Override
    protected final void e(DatabaseStatement stmt, Trouble entity) {
        // The binding order here must match d, since both write the same 1-based positions.
        stmt.e();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer troubleID = entity.getTypeCode();
        if (troubleID != null) {
            stmt.bindLong(2, troubleID);
        }
 
        Integer troubleDevice = entity.getZoneId();
        if (troubleDevice != null) {
            stmt.bindLong(3, troubleDevice);
        }
 
        Integer troubleType = entity.getAreaId();
        if (troubleType != null) {
            stmt.bindLong(4, troubleType);
        }
 
        String troubleShortDesc = entity.getDescription();
        if (troubleShortDesc != null) {
            stmt.bindString(5, troubleShortDesc);
        }
        
        stmt.bindLong(6, entity.getTimestamp());
    }

    @Override
    public Long o(Trouble entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean w() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public Trouble H(Cursor cursor, int offset) {
        // Offsets follow column order, and siteID at offset + 5 is read without a null check
        // because that column is NOT NULL.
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
    
    /** @inheritdoc */
    @Override
    protected final Long J(Trouble entity, long rowId) {
        // The row id is set on the entity and returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long I(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** Internal query to resolve the "trouble" List for the siteId of Trouble. */
    @SuppressWarnings({ "unchecked", "deprecation" })
    public List<Trouble> findBySiteId(long siteIdValue) {
        // The lock lets only one thread build siteQuery, and later calls skip the build.
        synchronized (this) {
            if (siteQuery == null) {
                f_2<Trouble> queryBuilder = G();
                // The condition is built with a null value, and the real site id is supplied as
                // parameter 0 on each call below.
                queryBuilder.p(Properties.SiteID.a(null));
                siteQuery = queryBuilder.c();
            }
        }
        // After the first call siteQuery is never reassigned, so every call starts from the same
        // built query.
        e_2<Trouble> query = siteQuery.f();
        // Parameter 0 is the site condition set up when siteQuery was built.
        query.h(0, siteIdValue);
        return query.g();
    }

    /**
     * This field stays null until the first call to findBySiteId and is assigned only inside the
     * synchronized block.
     */
    private e_2<Trouble> siteQuery;

}
