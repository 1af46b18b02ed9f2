/*
 * Carries one zone's state: a Long id and a zone number, eighteen status flags, seven counters and
 * readings, a name, a status byte array, a status code, a bypass flag, a page number, and the ids
 * of its area and site. There is no logic or validation; the full constructor assigns every field,
 * and each getter or setter touches exactly one field.
 */
package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with zoneDao. All flags and numbers are
 * boxed and may be null. areaID and siteID are primitive and read 0 when never set.
 */
public class Zone {
    /**
     * id is the Long key, and zoneID is a separate Integer; neither is derived from the other.
     */
    private Long id;
    private Integer zoneID;
    /**
     * These flags from diallerLockout to lowBattery are each stored alone; no setter changes
     * another flag.
     */
    private Boolean diallerLockout;
    private Boolean sensorTrouble;
    private Boolean zoneTrouble;
    private Boolean missing;
    private Boolean rfTamper;
    /**
     * inAlarm, canBeBypassed, lowBattery, missing and startedEntryTimer are separate flags. No
     * code in this class keeps them mutually exclusive, so any combination can be stored.
     */
    private Boolean inAlarm;
    private Boolean alarmMemory;
    private Boolean startedEntryTimer;
    private Boolean exitMemory;
    private Boolean serviceRequest;
    private Boolean testOK;
    private Boolean rfZone;
    private Boolean sirenLockOut;
    private Boolean sensorWatch;
    private Boolean testOnExitACK;
    private Boolean rfChamberTrouble;
    private Boolean canBeBypassed;
    private Boolean lowBattery;

    /**
     * These counters and readings are boxed Integers with no range or sign check, and any of them
     * may be null.
     */
    private Integer swingerCount;
    private Integer inputLocation;
    private Integer pulseCount;
    private Integer pulseCountBreakTime;
    private Integer electricalState;
    private Integer inputState;
    private Integer resistance;

    private String zoneName;
    /**
     * getStatusCheckSum returns the stored array itself, so writing into its bytes changes this
     * zone's statusCheckSum.
     */
    private byte[] statusCheckSum;
    /**
     * status and bypassed are stored apart from statusCheckSum; setting one never updates the
     * others.
     */
    private Integer status;
    private Boolean bypassed;
    /**
     * A boxed Integer, separate from areaID and siteID, with no range check.
     */
    private Integer pageNum;

    /**
     * Both are primitive longs (NOT NULL columns), so neither can be null, and 0 means never set.
     */
    private long areaID;
    private long siteID;

    /**
     * Takes thirty-four arguments in field order. Eighteen Boolean parameters, from diallerLockout
     * to lowBattery, sit in a row, followed by seven Integers. Swapping two neighbours of the same
     * type still compiles, and the values land in the wrong fields with no error.
     */
    public Zone(Long id, Integer zoneID, Boolean diallerLockout, Boolean sensorTrouble,
            Boolean zoneTrouble, Boolean missing, Boolean rfTamper, Boolean inAlarm,
            Boolean alarmMemory, Boolean startedEntryTimer, Boolean exitMemory, Boolean serviceRequest,
            Boolean testOK, Boolean rfZone, Boolean sirenLockOut, Boolean sensorWatch,
            Boolean testOnExitACK, Boolean rfChamberTrouble, Boolean canBeBypassed,
            Boolean lowBattery, Integer swingerCount, Integer inputLocation, Integer pulseCount,
            Integer pulseCountBreakTime, Integer electricalState, Integer inputState, Integer resistance,
            String zoneName, byte[] statusCheckSum, Integer status, Boolean bypassed,
            Integer pageNum, long areaID, long siteID) {
        this.id = id;
        this.zoneID = zoneID;
        this.diallerLockout = diallerLockout;
        this.sensorTrouble = sensorTrouble;
        this.zoneTrouble = zoneTrouble;
        this.missing = missing;
        this.rfTamper = rfTamper;
        this.inAlarm = inAlarm;
        this.alarmMemory = alarmMemory;
        this.startedEntryTimer = startedEntryTimer;
        this.exitMemory = exitMemory;
        this.serviceRequest = serviceRequest;
        this.testOK = testOK;
        this.rfZone = rfZone;
        this.sirenLockOut = sirenLockOut;
        this.sensorWatch = sensorWatch;
        this.testOnExitACK = testOnExitACK;
        this.rfChamberTrouble = rfChamberTrouble;
        this.canBeBypassed = canBeBypassed;
        this.lowBattery = lowBattery;
        this.swingerCount = swingerCount;
        this.inputLocation = inputLocation;
        this.pulseCount = pulseCount;
        this.pulseCountBreakTime = pulseCountBreakTime;
        this.electricalState = electricalState;
        this.inputState = inputState;
        this.resistance = resistance;
        this.zoneName = zoneName;
        // The array is stored by reference, so later changes the caller makes to its bytes show up
        // in this zone.
        this.statusCheckSum = statusCheckSum;
        this.status = status;
        this.bypassed = bypassed;
        this.pageNum = pageNum;
        this.areaID = areaID;
        this.siteID = siteID;
    }

    /**
     * Leaves every object field null, including statusCheckSum, and areaID and siteID at 0.
     */
    public Zone() {
    }

    /**
     * Returns the boxed code, which may be null; it is not computed from the flags.
     */
    public Integer getStatus() { return this.status; }

    public byte[] getStatusCheckSum() { return this.statusCheckSum; }

    public Integer getSwingerCount() { return this.swingerCount; }

    public Boolean getTestOK() { return this.testOK; }

    public Boolean getTestOnExitACK() { return this.testOnExitACK; }

    public Integer getZoneID() { return this.zoneID; }

    public String getZoneName() { return this.zoneName; }

    public Boolean getZoneTrouble() { return this.zoneTrouble; }

    public void setAlarmMemory(Boolean alarmMemory) { this.alarmMemory = alarmMemory; }

    /**
     * Takes a primitive long; the area id can be changed but never set to null.
     */
    public void setAreaID(long areaID) { this.areaID = areaID; }

    /**
     * Sets bypassed without checking canBeBypassed, so a zone can hold bypassed true with
     * canBeBypassed false or null.
     */
    public void setBypassed(Boolean bypassed) { this.bypassed = bypassed; }

    public void setCanBeBypassed(Boolean canBeBypassed) { this.canBeBypassed = canBeBypassed; }

    public void setDiallerLockout(Boolean diallerLockout) {
        this.diallerLockout = diallerLockout;
    }

    public void setElectricalState(Integer electricalState) {
        this.electricalState = electricalState;
    }

    public void setExitMemory(Boolean exitMemory) {
        this.exitMemory = exitMemory;
    }

    /**
     * Replaces the key; null clears it.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setInAlarm(Boolean inAlarm) {
        this.inAlarm = inAlarm;
    }

    public void setInputLocation(Integer inputLocation) {
        this.inputLocation = inputLocation;
    }

    public void setInputState(Integer inputState) {
        this.inputState = inputState;
    }

    public void setLowBattery(Boolean lowBattery) {
        this.lowBattery = lowBattery;
    }

    public void setMissing(Boolean missing) {
        this.missing = missing;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public void setPulseCount(Integer pulseCount) {
        this.pulseCount = pulseCount;
    }

    public void setPulseCountBreakTime(Integer pulseCountBreakTime) {
        this.pulseCountBreakTime = pulseCountBreakTime;
    }

    public void setResistance(Integer resistance) {
        this.resistance = resistance;
    }

    public void setRfChamberTrouble(Boolean rfChamberTrouble) {
        this.rfChamberTrouble = rfChamberTrouble;
    }

    public void setRfTamper(Boolean rfTamper) {
        this.rfTamper = rfTamper;
    }

    public void setRfZone(Boolean rfZone) {
        this.rfZone = rfZone;
    }

    public void setSensorTrouble(Boolean sensorTrouble) {
        this.sensorTrouble = sensorTrouble;
    }

    public void setSensorWatch(Boolean sensorWatch) {
        this.sensorWatch = sensorWatch;
    }

    public void setServiceRequest(Boolean serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    public void setSirenLockOut(Boolean sirenLockOut) {
        this.sirenLockOut = sirenLockOut;
    }

    public void setSiteID(long siteID) { this.siteID = siteID; }

    public void setStartedEntryTimer(Boolean startedEntryTimer) { this.startedEntryTimer = startedEntryTimer; }

    /**
     * Stores any Integer or null, with no range check.
     */
    public void setStatus(Integer status) { this.status = status; }

    /**
     * The parameter is named type, but it sets swingerCount.
     */
    public void setSwingerCount(Integer type) {this.swingerCount = type; }

    public void setTestOK(Boolean testOK) { this.testOK = testOK; }

    public void setTestOnExitACK(Boolean testOnExitACK) { this.testOnExitACK = testOnExitACK; }

    /**
     * Stores the reference as given. Passing null clears the array, and getStatusCheckSum then
     * returns null.
     */
    public void setStatusCheckSum(byte[] statusCheckSum) { this.statusCheckSum = statusCheckSum; }

    public void setZoneID(Integer zoneID) { this.zoneID = zoneID; }

    public void setZoneName(String zoneName) { this.zoneName = zoneName; }

    public void setZoneTrouble(Boolean zoneTrouble) { this.zoneTrouble = zoneTrouble; }

    /**
     * Returns the boxed Boolean, which may be null.
     */
    public Boolean getAlarmMemory() { return this.alarmMemory; }

    /**
     * Returns 0 for a zone whose area was never set.
     */
    public long getAreaID() { return this.areaID; }

    public Boolean getBypassed() { return this.bypassed; }

    public Boolean getCanBeBypassed() { return this.canBeBypassed; }

    public Boolean getDiallerLockout() {
        return this.diallerLockout;
    }

    public Integer getElectricalState() {
        return this.electricalState;
    }

    public Boolean getExitMemory() {
        return this.exitMemory;
    }

    /**
     * Null on a Zone built with the empty constructor until setId is called.
     */
    public Long getId() {
        return this.id;
    }

    public Boolean getInAlarm() {
        return this.inAlarm;
    }

    public Integer getInputLocation() {
        return this.inputLocation;
    }

    public Integer getInputState() {
        return this.inputState;
    }

    public Boolean getLowBattery() {
        return this.lowBattery;
    }

    public Boolean getMissing() {
        return this.missing;
    }

    /**
     * May be null; nothing here gives a default page.
     */
    public Integer getPageNum() {
        return this.pageNum;
    }

    public Integer getPulseCount() {
        return this.pulseCount;
    }

    public Integer getPulseCountBreakTime() {
        return this.pulseCountBreakTime;
    }

    public Integer getResistance() {
        return this.resistance;
    }

    public Boolean getRfChamberTrouble() {
        return this.rfChamberTrouble;
    }

    public Boolean getRfTamper() {
        return this.rfTamper;
    }

    public Boolean getRfZone() {
        return this.rfZone;
    }

    public Boolean getSensorTrouble() {
        return this.sensorTrouble;
    }

    public Boolean getSensorWatch() {
        return this.sensorWatch;
    }

    public Boolean getServiceRequest() {
        return this.serviceRequest;
    }

    public Boolean getSirenLockOut() {
        return this.sirenLockOut;
    }

    public long getSiteID() {
        return this.siteID;
    }

    /**
     * Like the other flag getters, returns the boxed value as stored, which may be null.
     */
    public Boolean getStartedEntryTimer() {
        return this.startedEntryTimer;
    }
}
