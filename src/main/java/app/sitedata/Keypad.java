/*
 * Carries one keypad's data: a Long id, firmware and type strings, a display name, boxed flags and
 * readings, and the owning site's id. There is no logic; the full constructor stores each argument
 * as given and each setter overwrites one field.
 */
package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with keypadDao. Boxed fields may be
 * null. siteID is primitive and reads 0 when never set.
 */
public class Keypad {
    /**
     * id is a boxed Long, so a Keypad built with the empty constructor has no id until setId is
     * called.
     */
    private Long id;
    private String firmware;
    private Boolean hasProx;
    private Boolean inUse;
    private Boolean isOnline;

    private Integer keypadType;
    private String keypadTypeName;
    private Boolean tamperStatus;
    /**
     * KeypadAdapter formats temperature with %d, so 21 shows as 21°C and a null value shows as
     * null°C.
     */
    private Integer temperature;
    private Integer trouble;
    private Float voltage;
    /**
     * KeypadAdapter shows keypadName as the keypad's label, not firmware.
     */
    private String keypadName;

    private long siteID;

    /**
     * All thirteen arguments are stored in field order with no checks. Several Boolean and Integer
     * parameters sit side by side, so two swapped arguments of the same type still compile and are
     * stored without error.
     */
    public Keypad(Long id, String firmware, Boolean hasProx, Boolean inUse,
            Boolean isOnline, Integer keypadType, String keypadTypeName,
            Boolean tamperStatus, Integer temperature, Integer trouble,
            Float voltage, String keypadName, long siteID) {
        this.id = id;
        this.firmware = firmware;
        this.hasProx = hasProx;
        this.inUse = inUse;
        this.isOnline = isOnline;
        this.keypadType = keypadType;
        this.keypadTypeName = keypadTypeName;
        this.tamperStatus = tamperStatus;
        this.temperature = temperature;
        this.trouble = trouble;
        this.voltage = voltage;
        this.keypadName = keypadName;
        this.siteID = siteID;
    }

    /**
     * Leaves every object field null and siteID at 0.
     */
    public Keypad() {
    }

    public String getFirmware() { return this.firmware; }

    public Boolean getHasProx() {
        return this.hasProx;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getInUse() {
        return this.inUse;
    }

    public Boolean getIsOnline() {
        return this.isOnline;
    }

    public String getKeypadName() { return this.keypadName; }

    public Integer getKeypadType() {
        return this.keypadType;
    }

    public String getKeypadTypeName() {
        return this.keypadTypeName;
    }

    public long getSiteID() { return this.siteID; }

    public Boolean getTamperStatus() {
        return this.tamperStatus;
    }

    public Integer getTemperature() {
        return this.temperature;
    }

    public Integer getTrouble() {
        return this.trouble;
    }

    public Float getVoltage() {
        return this.voltage;
    }

    /**
     * None of the setters validates its argument; passing null to a boxed setter clears that
     * field.
     */
    public void setFirmware(String firmware) { this.firmware = firmware; }

    public void setHasProx(Boolean hasProx) {
        this.hasProx = hasProx;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInUse(Boolean inUse) {
        this.inUse = inUse;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setKeypadName(String keypadName) {
        this.keypadName = keypadName;
    }

    public void setKeypadType(Integer keypadType) {
        this.keypadType = keypadType;
    }

    public void setKeypadTypeName(String keypadTypeName) {
        this.keypadTypeName = keypadTypeName;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    public void setTamperStatus(Boolean tamperStatus) {
        this.tamperStatus = tamperStatus;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public void setTrouble(Integer trouble) {
        this.trouble = trouble;
    }

    public void setVoltage(Float voltage) {
        this.voltage = voltage;
    }
}
