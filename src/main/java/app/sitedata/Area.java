/*
 * Holds one area's reported status as a plain entity: each column is a private field with a getter
 * and setter, and an all-arguments constructor takes them in declaration order. Callers reach Area
 * rows in two ways: SyncEntry.getAreas lists a site's areas through AreaDao.findBySiteId, and
 * Shortcut.getArea loads one through AreaDao.load using the area's id. Beyond the columns, the
 * only state is the transient DaoSession that AreaDao binds. No method here derives one field from
 * another, so the alarm flags, memory flags and zone counters stay consistent only if the code
 * that fills them keeps them so.
 */
package app.sitedata;

/**
 * Entity mapped to table "AREA": one area of a site, as the panel last reported it. The fields
 * follow AreaDao's column order; siteID is the owning SyncEntry's id.
 */
public class Area {
    /**
     * Boxed, so it is null after the no-argument constructor. This is the key that Shortcut.areaID
     * holds and that Shortcut.getArea passes to AreaDao.load; areaID is a different value.
     */
    private Long id;
    /**
     * Every flag in this class is a boxed Boolean, so a column that was never set reads back as
     * null. Unboxing it directly, as in if (area.getInAlarm()), then throws NullPointerException;
     * compare with Boolean.TRUE wherever null must count as false.
     */
    private Boolean alarmMemory;
    /**
     * The panel's own number for the area, separate from the database key id. It is an Integer
     * while Shortcut.areaID is a Long, so Java will not autobox one into the other, and the two
     * must not be mixed.
     */
    private Integer areaID;
    private String areaName;
    /**
     * The part names, the zonesNotReadyToArmInPart1/Part2 counters and the
     * part1Programmed/part2Programmed flags are linked only by their numbering. Setting one of
     * them does not touch the others.
     */
    private String areaPart1Name;
    private String areaPart2Name;
    /**
     * Kept as a raw Integer. Nothing here maps it to named states or checks its range, so decoding
     * is left to the reader.
     */
    private Integer areaState;
    private Boolean audibleAlarm;
    private Boolean audibleMemory;
    private Boolean burglaryAlarm;
    private Boolean burglaryAlarmMemory;
    private Boolean bypassStatus;
    /**
     * The zone counters are Short, so they hold -32768 to 32767 or null. A caller narrowing a
     * larger int must cast, and the value wraps: (short) 40000 gives -25536.
     */
    private Short chimesZonesNotReady;
    private Boolean codepadAlarm;
    private Boolean codepadAlarmMemory;
    /**
     * java.util.Date is mutable and the getter returns the stored instance itself. Calling setTime
     * on the returned object therefore changes this entity too; copy it before editing. The same
     * applies to dateLastArmed.
     */
    private java.util.Date dateLastAlarm;
    private java.util.Date dateLastArmed;
    private Boolean deadmanAlarm;
    private Boolean doorAlarm;
    private Boolean doorAlarmMemory;
    private Boolean entryTiming;
    private Boolean exitTiming;
    private Boolean fireAlarm;
    private Boolean fireAlarmMemory;
    /**
     * No code here derives inAlarm from the individual alarm flags. Setting fireAlarm to true
     * leaves inAlarm as it was, so callers must update both.
     */
    private Boolean inAlarm;
    private Boolean inUse;
    private Boolean outputAlarm;
    private Boolean medicalAlarm;
    private Boolean panicAlarm;
    private Boolean preArming;
    private Boolean silentAlarm;
    /**
     * The getter and setter pass this array reference through without copying. Writing into the
     * returned array changes this entity's value, and the bytes are never examined in this class.
     */
    private byte[] statusCheckSum;
    private Boolean telcoAlarm;
    private Boolean userAlarm;
    private Boolean weeklyTestDue;
    private Boolean zoneAlarm;
    private Short zonesAutoBypassed;
    private Short zonesBypassed;
    private Short zonesInSensorWatch;
    private Short zonesNotReady;
    private Short zonesNotReadyToArmInPart1;
    private Short zonesNotReadyToArmInPart2;
    private Boolean part1Programmed;
    private Boolean part2Programmed;
    /**
     * Primitive long, so a new Area from the no-argument constructor has siteID 0 rather than null
     * and cannot express "no site". It must be set before the row is stored.
     */
    private long siteID;

    /** Used to resolve relations. */
    private transient DaoSession daoSession;

    /**
     * Leaves every boxed field null and siteID 0, for building an Area field by field through the
     * setters.
     */
    public Area() {
    }

    /**
     * Arguments follow field declaration order exactly. Neighbours often share a type
     * (burglaryAlarm and burglaryAlarmMemory, zonesBypassed and zonesInSensorWatch), so swapping
     * two of them still compiles and silently stores values in the wrong columns. Nothing is
     * validated or copied: nulls, arrays and dates are kept exactly as passed.
     */
    public Area(Long id, Boolean alarmMemory, Integer areaID, String areaName, String areaPart1Name,
            String areaPart2Name, Integer areaState, Boolean audibleAlarm, Boolean audibleMemory,
            Boolean burglaryAlarm, Boolean burglaryAlarmMemory, Boolean bypassStatus,
            Short chimesZonesNotReady, Boolean codepadAlarm, Boolean codepadAlarmMemory,
            java.util.Date dateLastAlarm, java.util.Date dateLastArmed, Boolean deadmanAlarm,
            Boolean doorAlarm, Boolean doorAlarmMemory, Boolean entryTiming, Boolean exitTiming,
            Boolean fireAlarm, Boolean fireAlarmMemory, Boolean inAlarm, Boolean inUse,
            Boolean outputAlarm, Boolean medicalAlarm, Boolean panicAlarm, Boolean preArming,
            Boolean silentAlarm, byte[] statusCheckSum, Boolean telcoAlarm, Boolean userAlarm,
            Boolean weeklyTestDue, Boolean zoneAlarm, Short zonesAutoBypassed, Short zonesBypassed,
            Short zonesInSensorWatch, Short zonesNotReady, Short zonesNotReadyToArmInPart1,
            Short zonesNotReadyToArmInPart2, Boolean part1Programmed, Boolean part2Programmed,
            long siteID) {
        this.id = id;
        this.alarmMemory = alarmMemory;
        this.areaID = areaID;
        this.areaName = areaName;
        this.areaPart1Name = areaPart1Name;
        this.areaPart2Name = areaPart2Name;
        this.areaState = areaState;
        this.audibleAlarm = audibleAlarm;
        this.audibleMemory = audibleMemory;
        this.burglaryAlarm = burglaryAlarm;
        this.burglaryAlarmMemory = burglaryAlarmMemory;
        this.bypassStatus = bypassStatus;
        this.chimesZonesNotReady = chimesZonesNotReady;
        this.codepadAlarm = codepadAlarm;
        this.codepadAlarmMemory = codepadAlarmMemory;
        this.dateLastAlarm = dateLastAlarm;
        this.dateLastArmed = dateLastArmed;
        this.deadmanAlarm = deadmanAlarm;
        this.doorAlarm = doorAlarm;
        this.doorAlarmMemory = doorAlarmMemory;
        this.entryTiming = entryTiming;
        this.exitTiming = exitTiming;
        this.fireAlarm = fireAlarm;
        this.fireAlarmMemory = fireAlarmMemory;
        this.inAlarm = inAlarm;
        this.inUse = inUse;
        this.outputAlarm = outputAlarm;
        this.medicalAlarm = medicalAlarm;
        this.panicAlarm = panicAlarm;
        this.preArming = preArming;
        this.silentAlarm = silentAlarm;
        this.statusCheckSum = statusCheckSum;
        this.telcoAlarm = telcoAlarm;
        this.userAlarm = userAlarm;
        this.weeklyTestDue = weeklyTestDue;
        this.zoneAlarm = zoneAlarm;
        this.zonesAutoBypassed = zonesAutoBypassed;
        this.zonesBypassed = zonesBypassed;
        this.zonesInSensorWatch = zonesInSensorWatch;
        this.zonesNotReady = zonesNotReady;
        this.zonesNotReadyToArmInPart1 = zonesNotReadyToArmInPart1;
        this.zonesNotReadyToArmInPart2 = zonesNotReadyToArmInPart2;
        this.part1Programmed = part1Programmed;
        this.part2Programmed = part2Programmed;
        this.siteID = siteID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAlarmMemory() {
        return alarmMemory;
    }

    public void setAlarmMemory(Boolean alarmMemory) {
        this.alarmMemory = alarmMemory;
    }

    public Integer getAreaID() {
        return areaID;
    }

    public void setAreaID(Integer areaID) {
        this.areaID = areaID;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaPart1Name() {
        return areaPart1Name;
    }

    public void setAreaPart1Name(String areaPart1Name) {
        this.areaPart1Name = areaPart1Name;
    }

    public String getAreaPart2Name() {
        return areaPart2Name;
    }

    public void setAreaPart2Name(String areaPart2Name) {
        this.areaPart2Name = areaPart2Name;
    }

    public Integer getAreaState() {
        return areaState;
    }

    /**
     * Accepts any Integer, including null or numbers the panel never sends; no check is made.
     */
    public void setAreaState(Integer areaState) {
        this.areaState = areaState;
    }

    public Boolean getAudibleAlarm() {
        return audibleAlarm;
    }

    public void setAudibleAlarm(Boolean audibleAlarm) {
        this.audibleAlarm = audibleAlarm;
    }

    public Boolean getAudibleMemory() {
        return audibleMemory;
    }

    public void setAudibleMemory(Boolean audibleMemory) {
        this.audibleMemory = audibleMemory;
    }

    public Boolean getBurglaryAlarm() {
        return burglaryAlarm;
    }

    public void setBurglaryAlarm(Boolean burglaryAlarm) {
        this.burglaryAlarm = burglaryAlarm;
    }

    public Boolean getBurglaryAlarmMemory() {
        return burglaryAlarmMemory;
    }

    public void setBurglaryAlarmMemory(Boolean burglaryAlarmMemory) {
        this.burglaryAlarmMemory = burglaryAlarmMemory;
    }

    public Boolean getBypassStatus() {
        return bypassStatus;
    }

    public void setBypassStatus(Boolean bypassStatus) {
        this.bypassStatus = bypassStatus;
    }

    public Short getChimesZonesNotReady() {
        return chimesZonesNotReady;
    }

    public void setChimesZonesNotReady(Short chimesZonesNotReady) {
        this.chimesZonesNotReady = chimesZonesNotReady;
    }

    public Boolean getCodepadAlarm() {
        return codepadAlarm;
    }

    public void setCodepadAlarm(Boolean codepadAlarm) {
        this.codepadAlarm = codepadAlarm;
    }

    public Boolean getCodepadAlarmMemory() {
        return codepadAlarmMemory;
    }

    public void setCodepadAlarmMemory(Boolean codepadAlarmMemory) {
        this.codepadAlarmMemory = codepadAlarmMemory;
    }

    public java.util.Date getDateLastAlarm() {
        return dateLastAlarm;
    }

    /**
     * Stores the caller's Date instance, so later changes the caller makes to that object also
     * show up in this entity.
     */
    public void setDateLastAlarm(java.util.Date dateLastAlarm) {
        this.dateLastAlarm = dateLastAlarm;
    }

    public java.util.Date getDateLastArmed() {
        return dateLastArmed;
    }

    public void setDateLastArmed(java.util.Date dateLastArmed) {
        this.dateLastArmed = dateLastArmed;
    }

    public Boolean getDeadmanAlarm() {
        return deadmanAlarm;
    }

    public void setDeadmanAlarm(Boolean deadmanAlarm) {
        this.deadmanAlarm = deadmanAlarm;
    }

    public Boolean getDoorAlarm() {
        return doorAlarm;
    }

    public void setDoorAlarm(Boolean doorAlarm) {
        this.doorAlarm = doorAlarm;
    }

    public Boolean getDoorAlarmMemory() {
        return doorAlarmMemory;
    }

    public void setDoorAlarmMemory(Boolean doorAlarmMemory) {
        this.doorAlarmMemory = doorAlarmMemory;
    }

    public Boolean getEntryTiming() {
        return entryTiming;
    }

    public void setEntryTiming(Boolean entryTiming) {
        this.entryTiming = entryTiming;
    }

    public Boolean getExitTiming() {
        return exitTiming;
    }

    public void setExitTiming(Boolean exitTiming) {
        this.exitTiming = exitTiming;
    }

    public Boolean getFireAlarm() {
        return fireAlarm;
    }

    public void setFireAlarm(Boolean fireAlarm) {
        this.fireAlarm = fireAlarm;
    }

    public Boolean getFireAlarmMemory() {
        return fireAlarmMemory;
    }

    public void setFireAlarmMemory(Boolean fireAlarmMemory) {
        this.fireAlarmMemory = fireAlarmMemory;
    }

    public Boolean getInAlarm() {
        return inAlarm;
    }

    public void setInAlarm(Boolean inAlarm) {
        this.inAlarm = inAlarm;
    }

    public Boolean getInUse() {
        return inUse;
    }

    public void setInUse(Boolean inUse) {
        this.inUse = inUse;
    }

    public Boolean getOutputAlarm() {
        return outputAlarm;
    }

    public void setOutputAlarm(Boolean outputAlarm) {
        this.outputAlarm = outputAlarm;
    }

    public Boolean getMedicalAlarm() {
        return medicalAlarm;
    }

    public void setMedicalAlarm(Boolean medicalAlarm) {
        this.medicalAlarm = medicalAlarm;
    }

    public Boolean getPanicAlarm() {
        return panicAlarm;
    }

    public void setPanicAlarm(Boolean panicAlarm) {
        this.panicAlarm = panicAlarm;
    }

    public Boolean getPreArming() {
        return preArming;
    }

    public void setPreArming(Boolean preArming) {
        this.preArming = preArming;
    }

    public Boolean getSilentAlarm() {
        return silentAlarm;
    }

    public void setSilentAlarm(Boolean silentAlarm) {
        this.silentAlarm = silentAlarm;
    }

    public byte[] getStatusCheckSum() {
        return statusCheckSum;
    }

    /**
     * Keeps the caller's array. Bytes the caller changes afterwards change the stored checksum as
     * well.
     */
    public void setStatusCheckSum(byte[] statusCheckSum) {
        this.statusCheckSum = statusCheckSum;
    }

    public Boolean getTelcoAlarm() {
        return telcoAlarm;
    }

    public void setTelcoAlarm(Boolean telcoAlarm) {
        this.telcoAlarm = telcoAlarm;
    }

    public Boolean getUserAlarm() {
        return userAlarm;
    }

    public void setUserAlarm(Boolean userAlarm) {
        this.userAlarm = userAlarm;
    }

    public Boolean getWeeklyTestDue() {
        return weeklyTestDue;
    }

    public void setWeeklyTestDue(Boolean weeklyTestDue) {
        this.weeklyTestDue = weeklyTestDue;
    }

    public Boolean getZoneAlarm() {
        return zoneAlarm;
    }

    public void setZoneAlarm(Boolean zoneAlarm) {
        this.zoneAlarm = zoneAlarm;
    }

    public Short getZonesAutoBypassed() {
        return zonesAutoBypassed;
    }

    public void setZonesAutoBypassed(Short zonesAutoBypassed) {
        this.zonesAutoBypassed = zonesAutoBypassed;
    }

    public Short getZonesBypassed() {
        return zonesBypassed;
    }

    public void setZonesBypassed(Short zonesBypassed) {
        this.zonesBypassed = zonesBypassed;
    }

    public Short getZonesInSensorWatch() {
        return zonesInSensorWatch;
    }

    public void setZonesInSensorWatch(Short zonesInSensorWatch) {
        this.zonesInSensorWatch = zonesInSensorWatch;
    }

    public Short getZonesNotReady() {
        return zonesNotReady;
    }

    public void setZonesNotReady(Short zonesNotReady) {
        this.zonesNotReady = zonesNotReady;
    }

    public Short getZonesNotReadyToArmInPart1() {
        return zonesNotReadyToArmInPart1;
    }

    public void setZonesNotReadyToArmInPart1(Short zonesNotReadyToArmInPart1) {
        this.zonesNotReadyToArmInPart1 = zonesNotReadyToArmInPart1;
    }

    public Short getZonesNotReadyToArmInPart2() {
        return zonesNotReadyToArmInPart2;
    }

    public void setZonesNotReadyToArmInPart2(Short zonesNotReadyToArmInPart2) {
        this.zonesNotReadyToArmInPart2 = zonesNotReadyToArmInPart2;
    }

    public Boolean getPart1Programmed() {
        return part1Programmed;
    }

    public void setPart1Programmed(Boolean part1Programmed) {
        this.part1Programmed = part1Programmed;
    }

    public Boolean getPart2Programmed() {
        return part2Programmed;
    }

    public void setPart2Programmed(Boolean part2Programmed) {
        this.part2Programmed = part2Programmed;
    }

    public long getSiteID() {
        return siteID;
    }

    /**
     * Replaces the owning site's id with no check that such a site exists.
     */
    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    /** Called by AreaDao when the entity is attached to the session. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
