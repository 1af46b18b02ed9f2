package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with outputDao. Every flag and number is
 * boxed, so any of them can be null when unset.
 */
public class Output {
    private Long id;
    private Boolean enabled;
    private Boolean latched;
    private Boolean inverted;
    private Boolean visible;
    private Boolean pulsed;
    private Boolean supervised;
    /**
     * enabled and disabled are stored independently. No code in this class ties one to the other,
     * so both may be true, both false or both null.
     */
    private Boolean disabled;

    private Integer index;
    private Boolean bypassed;
    private Boolean armed;
    private String label;
    private Boolean tamper;
    private Integer sortOrder;
    private Integer group;

    /**
     * timestamp is a primitive long, so it is never null and reads 0 when never set. Callers
     * cannot tell 0 from a missing value.
     */
    private long timestamp;

    /**
     * Arguments are stored as given, in field declaration order, with no checks. Nulls pass
     * straight through. Most parameters are Boolean, so swapping two adjacent arguments still
     * compiles.
     */
    public Output(Long id, Boolean enabled, Boolean latched, Boolean inverted,
            Boolean visible, Boolean pulsed, Boolean supervised,
            Boolean disabled, Integer index, Boolean bypassed,
            Boolean armed, String label, Boolean tamper, Integer sortOrder,
            Integer group, long timestamp) {
        this.id = id;
        this.enabled = enabled;
        this.latched = latched;
        this.inverted = inverted;
        this.visible = visible;
        this.pulsed = pulsed;
        this.supervised = supervised;
        this.disabled = disabled;
        this.index = index;
        this.bypassed = bypassed;
        this.armed = armed;
        this.label = label;
        this.tamper = tamper;
        this.sortOrder = sortOrder;
        this.group = group;
        this.timestamp = timestamp;
    }

    /**
     * Leaves every object field null and timestamp at 0.
     */
    public Output() {
    }

    public void setLabel(String label) { this.label = label; }

    public void setIndex(Integer index) { this.index = index; }

    public void setBypassed(Boolean bypassed) { this.bypassed = bypassed; }

    public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setArmed(Boolean armed) { this.armed = armed; }

    /**
     * Boxed getters can return null. Unboxing that into a primitive boolean throws
     * NullPointerException, so check for null first.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }

    public Boolean getLatched() {
        return this.latched;
    }

    public Boolean getInverted() {
        return this.inverted;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getPulsed() {
        return this.pulsed;
    }

    public Boolean getTamper() {
        return this.tamper;
    }

    public Boolean getSupervised() {
        return this.supervised;
    }

    public Integer getGroup() {
        return this.group;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public String getLabel() { return this.label; }

    public Integer getIndex() { return this.index; }

    public Boolean getBypassed() { return this.bypassed; }

    public Integer getSortOrder() { return this.sortOrder; }

    public long getTimestamp() { return this.timestamp; }

    public Boolean getArmed() { return this.armed; }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setLatched(Boolean latched) {
        this.latched = latched;
    }

    public void setInverted(Boolean inverted) {
        this.inverted = inverted;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPulsed(Boolean pulsed) {
        this.pulsed = pulsed;
    }

    public void setTamper(Boolean tamper) {
        this.tamper = tamper;
    }

    public void setSupervised(Boolean supervised) {
        this.supervised = supervised;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

}
