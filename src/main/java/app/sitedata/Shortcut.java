/*
 * Holds one shortcut row and resolves the single target it points at. The nullable Long keys
 * areaID, doorID and outputID each feed a lazy getter. The getter loads the target through the
 * matching DAO from the bound DaoSession and caches it together with the key it was loaded for. A
 * later call reloads only when the key has changed since. setDaoSession must run before the first
 * getter call that needs a load; otherwise that call throws DaoException.
 */
package app.sitedata;

import org.greenrobot.greendao.DaoException;

import au.com.caltezo.ifob_control.AreaDao;
import au.com.caltezo.ifob_control.DoorDao;
import au.com.caltezo.ifob_control.OutputDao;

/**
 * Entity mapped to table "SHORTCUT": one quick shortcut of a site. Exactly one of areaID, doorID
 * and outputID is set; it holds the primary key of the area, door or output that the shortcut
 * acts on, and getArea/getDoor/getOutput load that row.
 */
public class Shortcut {
    private Long id;
    private Integer index;
    private String name;
    private Integer areaOperation;
    /**
     * Boxed Long here, while the other entities use a primitive long, so a shortcut can have a
     * null site.
     */
    private Long siteID;
    private Long areaID;
    private Long doorID;
    private Long outputID;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;

    private Area area;
    /**
     * Records the key the cached area was loaded for; comparing it with areaID is how getArea
     * notices setAreaID. This field is transient but area is not, so a copy made by a serializer
     * that skips transient fields keeps area, loses the key, and reloads on its next getArea.
     */
    private transient Long area__resolvedKey;

    private Door door;
    private transient Long door__resolvedKey;

    private Output output;
    private transient Long output__resolvedKey;

    public Shortcut() {
    }

    public Shortcut(Long id, Integer index, String name, Integer areaOperation, Long siteID,
            Long areaID, Long doorID, Long outputID) {
        this.id = id;
        this.index = index;
        this.name = name;
        this.areaOperation = areaOperation;
        this.siteID = siteID;
        this.areaID = areaID;
        this.doorID = doorID;
        this.outputID = outputID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAreaOperation() {
        return areaOperation;
    }

    public void setAreaOperation(Integer areaOperation) {
        this.areaOperation = areaOperation;
    }

    public Long getSiteID() {
        return siteID;
    }

    public void setSiteID(Long siteID) {
        this.siteID = siteID;
    }

    public Long getAreaID() {
        return areaID;
    }

    public void setAreaID(Long areaID) {
        this.areaID = areaID;
    }

    public Long getDoorID() {
        return doorID;
    }

    public void setDoorID(Long doorID) {
        this.doorID = doorID;
    }

    public Long getOutputID() {
        return outputID;
    }

    public void setOutputID(Long outputID) {
        this.outputID = outputID;
    }

    /** To-one relationship, resolved on first access through areaID. */
    public Area getArea() {
        // areaID is read once so that the test, the load and the stored key all use the same
        // value. Example: with areaID 5 and nothing cached, AreaDao.load(5) runs and the key
        // becomes 5; a second call returns the cached Area with no query; after setAreaID(7) the
        // keys differ and load(7) runs. When areaID is null the stored key stays null, so the
        // first test stays true and the load repeats on every call.
        Long __key = this.areaID;
        if (area__resolvedKey == null || !area__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            // Reached only when a reload is needed, so a detached Shortcut still returns a target
            // cached earlier.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AreaDao targetDao = daoSession.getAreaDao();
            Area areaNew = targetDao.load(__key);
            // The load runs outside the lock. The lock only makes the entity and its key change
            // together.
            synchronized (this) {
                area = areaNew;
                area__resolvedKey = __key;
            }
        }
        return area;
    }

    /** To-one relationship, resolved on first access through doorID. */
    public Door getDoor() {
        // Same caching as getArea, keyed on doorID. doorID must hold a Door's database id, not its
        // panel doorID.
        Long __key = this.doorID;
        if (door__resolvedKey == null || !door__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DoorDao targetDao = daoSession.getDoorDao();
            Door doorNew = targetDao.load(__key);
            synchronized (this) {
                door = doorNew;
                door__resolvedKey = __key;
            }
        }
        return door;
    }

    /** To-one relationship, resolved on first access through outputID. */
    public Output getOutput() {
        // Same caching as getArea, keyed on outputID through OutputDao.
        Long __key = this.outputID;
        if (output__resolvedKey == null || !output__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            OutputDao targetDao = daoSession.getOutputDao();
            Output outputNew = targetDao.load(__key);
            synchronized (this) {
                output = outputNew;
                output__resolvedKey = __key;
            }
        }
        return output;
    }

    /** Called by ShortcutDao when the entity is attached to the session. */
    public void setDaoSession(DaoSession daoSession) {
        // Replaces the session without clearing cached targets, so entities loaded earlier are
        // still returned while their keys are unchanged.
        this.daoSession = daoSession;
    }
}
