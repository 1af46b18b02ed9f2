package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with keypadDao. Boxed fields may be
 * null. lastSeen is primitive and reads 0 when never set.
 */
public class Keypad {
    private Long id;
    private String name;
    private Boolean online;
    private Boolean armed;
    private Boolean visible;

    private Integer position;
    private String serialNumber;
    private Boolean connected;
    /**
     * Stored as a whole number. KeypadAdapter formats it with "%d°C", so 21 shows as "21°C".
     */
    private Integer temperature;
    private Integer batteryLevel;
    private Float brightness;
    /**
     * KeypadAdapter shows description as the keypad's label, not name.
     */
    private String description;

    private long lastSeen;

    /**
     * Arguments are stored as given, in field declaration order, with no checks. Nulls pass
     * through.
     */
    public Keypad(Long id, String name, Boolean online, Boolean armed,
            Boolean visible, Integer position, String serialNumber,
            Boolean connected, Integer temperature, Integer batteryLevel,
            Float brightness, String description, long lastSeen) {
        this.id = id;
        this.name = name;
        this.online = online;
        this.armed = armed;
        this.visible = visible;
        this.position = position;
        this.serialNumber = serialNumber;
        this.connected = connected;
        this.temperature = temperature;
        this.batteryLevel = batteryLevel;
        this.brightness = brightness;
        this.description = description;
        this.lastSeen = lastSeen;
    }

    /**
     * Leaves every object field null and lastSeen at 0.
     */
    public Keypad() {
    }

    public String getName() { return this.name; }

    public Boolean getOnline() {
        return this.online;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getArmed() {
        return this.armed;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public String getDescription() { return this.description; }

    public Integer getPosition() {
        return this.position;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public long getLastSeen() { return this.lastSeen; }

    public Boolean getConnected() {
        return this.connected;
    }

    public Integer getTemperature() {
        return this.temperature;
    }

    public Integer getBatteryLevel() {
        return this.batteryLevel;
    }

    public Float getBrightness() {
        return this.brightness;
    }

    public void setName(String name) { this.name = name; }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setArmed(Boolean armed) {
        this.armed = armed;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBrightness(Float brightness) {
        this.brightness = brightness;
    }

}
