package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with zoneDao. All flags and numbers are
 * boxed and may be null. lastUpdated and createdAt are primitive and read 0 when never set.
 */
public class Zone {
    private Long id;
    private Integer number;
    private Boolean enabled;
    private Boolean chime;
    private Boolean bypassable;
    private Boolean faulted;
    private Boolean activated;
    /**
     * open, normal, restored, faulted and alarmed are separate flags. No code in this class keeps
     * them mutually exclusive, so any combination can be stored.
     */
    private Boolean open;
    private Boolean armed;
    private Boolean alarmed;
    private Boolean triggered;
    private Boolean isolated;
    private Boolean locked;
    private Boolean ready;
    private Boolean masked;
    private Boolean reset;
    private Boolean inhibited;
    private Boolean supervised;
    private Boolean normal;
    private Boolean restored;

    private Integer zoneType;
    private Integer signal;
    private Integer position;
    private Integer areaId;
    private Integer groupId;
    private Integer level;
    private Integer delay;

    private String name;
    /**
     * payload has no setter, so it can only be set through the full constructor. getPayload
     * returns that same array, so writing into its bytes changes this zone's payload.
     */
    private byte[] payload;
    private Integer count;
    private Boolean reported;
    private Integer sequence;

    /**
     * Both timestamps are primitive longs, so neither can be null, and 0 means never set.
     */
    private long lastUpdated;
    private long createdAt;

    /**
     * Parameters follow field declaration order. Almost all are Boolean or Integer, so two
     * adjacent arguments can be swapped without a compile error. Keep call sites in this exact
     * order.
     */
    public Zone(Long id, Integer number, Boolean enabled, Boolean chime,
            Boolean bypassable, Boolean faulted, Boolean activated, Boolean open,
            Boolean armed, Boolean alarmed, Boolean triggered, Boolean isolated,
            Boolean locked, Boolean ready, Boolean masked, Boolean reset,
            Boolean inhibited, Boolean supervised, Boolean normal,
            Boolean restored, Integer zoneType, Integer signal, Integer position,
            Integer areaId, Integer groupId, Integer level, Integer delay,
            String name, byte[] payload, Integer count, Boolean reported,
            Integer sequence, long lastUpdated, long createdAt) {
        this.id = id;
        this.number = number;
        this.enabled = enabled;
        this.chime = chime;
        this.bypassable = bypassable;
        this.faulted = faulted;
        this.activated = activated;
        this.open = open;
        this.armed = armed;
        this.alarmed = alarmed;
        this.triggered = triggered;
        this.isolated = isolated;
        this.locked = locked;
        this.ready = ready;
        this.masked = masked;
        this.reset = reset;
        this.inhibited = inhibited;
        this.supervised = supervised;
        this.normal = normal;
        this.restored = restored;
        this.zoneType = zoneType;
        this.signal = signal;
        this.position = position;
        this.areaId = areaId;
        this.groupId = groupId;
        this.level = level;
        this.delay = delay;
        this.name = name;
        this.payload = payload;
        this.count = count;
        this.reported = reported;
        this.sequence = sequence;
        this.lastUpdated = lastUpdated;
        this.createdAt = createdAt;
    }

    /**
     * Leaves every object field null, including payload, and both timestamps at 0.
     */
    public Zone() {
    }

    public Integer getCount() { return this.count; }

    public byte[] getPayload() { return this.payload; }

    public Integer getZoneType() { return this.zoneType; }

    public Boolean getLocked() { return this.locked; }

    public Boolean getInhibited() { return this.inhibited; }

    public Integer getNumber() { return this.number; }

    public String getName() { return this.name; }

    public Boolean getBypassable() { return this.bypassable; }

    public void setArmed(Boolean armed) { this.armed = armed; }

    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }

    public void setReported(Boolean reported) { this.reported = reported; }

    public void setNormal(Boolean normal) { this.normal = normal; }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setTriggered(Boolean triggered) {
        this.triggered = triggered;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public void setSignal(Integer signal) {
        this.signal = signal;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setRestored(Boolean restored) {
        this.restored = restored;
    }

    public void setFaulted(Boolean faulted) {
        this.faulted = faulted;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public void setSupervised(Boolean supervised) {
        this.supervised = supervised;
    }

    public void setActivated(Boolean activated) {
        this.activated = activated;
    }

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public void setChime(Boolean chime) {
        this.chime = chime;
    }

    public void setReset(Boolean reset) {
        this.reset = reset;
    }

    public void setIsolated(Boolean isolated) {
        this.isolated = isolated;
    }

    public void setMasked(Boolean masked) {
        this.masked = masked;
    }

    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public void setAlarmed(Boolean alarmed) { this.alarmed = alarmed; }

    public void setCount(Integer count) { this.count = count; }

    /**
     * The parameter is named type, but it sets zoneType.
     */
    public void setZoneType(Integer type) {this.zoneType = type; }

    public void setLocked(Boolean locked) { this.locked = locked; }

    public void setInhibited(Boolean inhibited) { this.inhibited = inhibited; }

    public void setNumber(Integer number) { this.number = number; }

    public void setName(String name) { this.name = name; }

    public void setBypassable(Boolean bypassable) { this.bypassable = bypassable; }

    /**
     * The armed flag is read through isArmed, not getArmed. It still returns the boxed Boolean,
     * which may be null.
     */
    public Boolean isArmed() { return this.armed; }

    public long getLastUpdated() { return this.lastUpdated; }

    public Boolean getReported() { return this.reported; }

    public Boolean getNormal() { return this.normal; }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public Integer getGroupId() {
        return this.groupId;
    }

    public Boolean getTriggered() {
        return this.triggered;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getOpen() {
        return this.open;
    }

    public Integer getSignal() {
        return this.signal;
    }

    public Integer getLevel() {
        return this.level;
    }

    public Boolean getRestored() {
        return this.restored;
    }

    public Boolean getFaulted() {
        return this.faulted;
    }

    public Integer getSequence() {
        return this.sequence;
    }

    public Integer getPosition() {
        return this.position;
    }

    public Integer getAreaId() {
        return this.areaId;
    }

    public Integer getDelay() {
        return this.delay;
    }

    public Boolean getSupervised() {
        return this.supervised;
    }

    public Boolean getActivated() {
        return this.activated;
    }

    public Boolean getReady() {
        return this.ready;
    }

    public Boolean getChime() {
        return this.chime;
    }

    public Boolean getReset() {
        return this.reset;
    }

    public Boolean getIsolated() {
        return this.isolated;
    }

    public Boolean getMasked() {
        return this.masked;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public Boolean getAlarmed() {
        return this.alarmed;
    }
}
