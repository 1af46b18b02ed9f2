/*
 * Holds one door's reported status as a plain entity: a getter and setter for each column, plus a
 * constructor that takes every column in declaration order. Unlike Area and Shortcut, it keeps no
 * DaoSession and has no relations, so code reaches a Door from elsewhere and never navigates out
 * of one. SyncEntry.getDoors lists a site's doors through DoorDao.findBySiteId, and
 * Shortcut.getDoor loads one through DoorDao.load. No method checks or links fields, so override,
 * open and secured flags are stored exactly as supplied.
 */
package app.sitedata;

/**
 * Entity mapped to table "DOOR": one access-controlled door of a site. doorID is the panel's
 * 0-based door index; siteID is the owning SyncEntry's id.
 */
public class Door {
    /**
     * The database key that Shortcut.doorID stores and passes to DoorDao.load. It is not doorID;
     * putting doorID into a shortcut would point it at whichever row happens to have that key.
     */
    private Long id;
    private Boolean controlledByTimeZone;
    private String doorName;
    /**
     * Raw Integer code, as are senseStatus, egressZone, senseZone and timeZone. None is decoded or
     * range-checked here, and all may be null.
     */
    private Integer doorState;
    private Integer egressZone;
    private Boolean fireOverride;
    private Boolean forcedOpen;
    private Boolean hasReader;
    private Boolean hasSenseFitted;
    private Boolean inUse;
    /**
     * manualOverride, manualOverrideON and overridden are independent Booleans. Setting one never
     * changes the others, so callers keep them consistent.
     */
    private Boolean manualOverride;
    private Boolean manualOverrideON;
    private Boolean open;
    private Boolean openTooLong;
    private Boolean overridden;
    private Boolean secured;
    private Integer senseStatus;
    private Integer senseZone;
    private Integer timeZone;
    private Boolean timeZoneOverride;
    private Integer pageNum;
    private Integer doorID;
    /**
     * Primitive long, so the no-argument constructor leaves it 0, not null.
     */
    private long siteID;

    /**
     * Leaves every boxed field null and siteID 0.
     */
    public Door() {
    }

    /**
     * Takes 23 positional arguments in field order. fireOverride through secured are eleven
     * Booleans in a row, so a swapped pair compiles and lands in the wrong column.
     */
    public Door(Long id, Boolean controlledByTimeZone, String doorName, Integer doorState,
            Integer egressZone, Boolean fireOverride, Boolean forcedOpen, Boolean hasReader,
            Boolean hasSenseFitted, Boolean inUse, Boolean manualOverride, Boolean manualOverrideON,
            Boolean open, Boolean openTooLong, Boolean overridden, Boolean secured,
            Integer senseStatus, Integer senseZone, Integer timeZone, Boolean timeZoneOverride,
            Integer pageNum, Integer doorID, long siteID) {
        this.id = id;
        this.controlledByTimeZone = controlledByTimeZone;
        this.doorName = doorName;
        this.doorState = doorState;
        this.egressZone = egressZone;
        this.fireOverride = fireOverride;
        this.forcedOpen = forcedOpen;
        this.hasReader = hasReader;
        this.hasSenseFitted = hasSenseFitted;
        this.inUse = inUse;
        this.manualOverride = manualOverride;
        this.manualOverrideON = manualOverrideON;
        this.open = open;
        this.openTooLong = openTooLong;
        this.overridden = overridden;
        this.secured = secured;
        this.senseStatus = senseStatus;
        this.senseZone = senseZone;
        this.timeZone = timeZone;
        this.timeZoneOverride = timeZoneOverride;
        this.pageNum = pageNum;
        this.doorID = doorID;
        this.siteID = siteID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getControlledByTimeZone() {
        return controlledByTimeZone;
    }

    public void setControlledByTimeZone(Boolean controlledByTimeZone) {
        this.controlledByTimeZone = controlledByTimeZone;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public Integer getDoorState() {
        return doorState;
    }

    public void setDoorState(Integer doorState) {
        this.doorState = doorState;
    }

    public Integer getEgressZone() {
        return egressZone;
    }

    public void setEgressZone(Integer egressZone) {
        this.egressZone = egressZone;
    }

    public Boolean getFireOverride() {
        return fireOverride;
    }

    public void setFireOverride(Boolean fireOverride) {
        this.fireOverride = fireOverride;
    }

    public Boolean getForcedOpen() {
        return forcedOpen;
    }

    public void setForcedOpen(Boolean forcedOpen) {
        this.forcedOpen = forcedOpen;
    }

    public Boolean getHasReader() {
        return hasReader;
    }

    public void setHasReader(Boolean hasReader) {
        this.hasReader = hasReader;
    }

    public Boolean getHasSenseFitted() {
        return hasSenseFitted;
    }

    public void setHasSenseFitted(Boolean hasSenseFitted) {
        this.hasSenseFitted = hasSenseFitted;
    }

    public Boolean getInUse() {
        return inUse;
    }

    public void setInUse(Boolean inUse) {
        this.inUse = inUse;
    }

    public Boolean getManualOverride() {
        return manualOverride;
    }

    public void setManualOverride(Boolean manualOverride) {
        this.manualOverride = manualOverride;
    }

    public Boolean getManualOverrideON() {
        return manualOverrideON;
    }

    public void setManualOverrideON(Boolean manualOverrideON) {
        this.manualOverrideON = manualOverrideON;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public Boolean getOpenTooLong() {
        return openTooLong;
    }

    public void setOpenTooLong(Boolean openTooLong) {
        this.openTooLong = openTooLong;
    }

    public Boolean getOverridden() {
        return overridden;
    }

    public void setOverridden(Boolean overridden) {
        this.overridden = overridden;
    }

    public Boolean getSecured() {
        return secured;
    }

    public void setSecured(Boolean secured) {
        this.secured = secured;
    }

    public Integer getSenseStatus() {
        return senseStatus;
    }

    public void setSenseStatus(Integer senseStatus) {
        this.senseStatus = senseStatus;
    }

    public Integer getSenseZone() {
        return senseZone;
    }

    public void setSenseZone(Integer senseZone) {
        this.senseZone = senseZone;
    }

    public Integer getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(Integer timeZone) {
        this.timeZone = timeZone;
    }

    public Boolean getTimeZoneOverride() {
        return timeZoneOverride;
    }

    public void setTimeZoneOverride(Boolean timeZoneOverride) {
        this.timeZoneOverride = timeZoneOverride;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Integer, so it can be null; compare with equals, because == on two boxed values above 127
     * compares references.
     */
    public Integer getDoorID() {
        return doorID;
    }

    public void setDoorID(Integer doorID) {
        this.doorID = doorID;
    }

    public long getSiteID() {
        return siteID;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }
}
