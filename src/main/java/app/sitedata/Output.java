/*
 * Carries one output's state: a Long id, boxed status flags, a state code, a name, a page number,
 * an output number and the owning site's id. There is no logic or validation; the full constructor
 * assigns every field and each setter or getter touches one field.
 */
package app.sitedata;

public class Output {
    /**
     * id and outputID are separate values, a Long and an Integer; nothing here derives one from
     * the other.
     */
    private Long id;
    private Boolean connectionOk;
    private Boolean connectionTrouble;
    private Boolean controlledByTimeZone;
    private Boolean horn;
    private Boolean inOverload;
    private Boolean missing;
    /**
     * connectionOk and outputImage are stored independently. No code in this class ties one to
     * the other, so both may be true, both false or both null.
     */
    private Boolean outputImage;

    /**
     * outputState and pageNum are boxed Integers with no range check, and either may be null.
     */
    private Integer outputState;
    private Boolean overCurrent;
    private Boolean triggered;
    private String outputName;
    private Boolean inUse;
    private Integer pageNum;
    private Integer outputID;

    /**
     * siteID is a primitive long, so it is never null and reads 0 when never set. Callers
     * cannot tell 0 from a missing value.
     */
    private long siteID;

    /**
     * Takes sixteen arguments in field order. Seven Boolean parameters, from connectionOk to
     * outputImage, sit in a row, so two swapped flags compile and are stored silently.
     */
    public Output(Long id, Boolean connectionOk, Boolean connectionTrouble, Boolean controlledByTimeZone,
            Boolean horn, Boolean inOverload, Boolean missing,
            Boolean outputImage, Integer outputState, Boolean overCurrent,
            Boolean triggered, String outputName, Boolean inUse, Integer pageNum,
            Integer outputID, long siteID) {
        this.id = id;
        this.connectionOk = connectionOk;
        this.connectionTrouble = connectionTrouble;
        this.controlledByTimeZone = controlledByTimeZone;
        this.horn = horn;
        this.inOverload = inOverload;
        this.missing = missing;
        this.outputImage = outputImage;
        this.outputState = outputState;
        this.overCurrent = overCurrent;
        this.triggered = triggered;
        this.outputName = outputName;
        this.inUse = inUse;
        this.pageNum = pageNum;
        this.outputID = outputID;
        this.siteID = siteID;
    }

    /**
     * Leaves every object field null and siteID at 0.
     */
    public Output() {
    }

    /**
     * Every setter stores its argument as is; boxed ones accept null and clear the field.
     */
    public void setOutputName(String outputName) { this.outputName = outputName; }

    public void setOutputState(Integer outputState) { this.outputState = outputState; }

    public void setOverCurrent(Boolean overCurrent) { this.overCurrent = overCurrent; }

    public void setPageNum(Integer pageNum) { this.pageNum = pageNum; }

    /**
     * Takes a primitive long, so a site id can be changed but never cleared to null.
     */
    public void setSiteID(long siteID) { this.siteID = siteID; }

    public void setTriggered(Boolean triggered) { this.triggered = triggered; }

    public Boolean getConnectionOk() {
        return this.connectionOk;
    }

    public Boolean getConnectionTrouble() {
        return this.connectionTrouble;
    }

    public Boolean getControlledByTimeZone() {
        return this.controlledByTimeZone;
    }

    public Boolean getHorn() {
        return this.horn;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getInOverload() {
        return this.inOverload;
    }

    public Boolean getInUse() {
        return this.inUse;
    }

    public Boolean getMissing() {
        return this.missing;
    }

    public Integer getOutputID() {
        return this.outputID;
    }

    public Boolean getOutputImage() {
        return this.outputImage;
    }

    public String getOutputName() { return this.outputName; }

    public Integer getOutputState() { return this.outputState; }

    public Boolean getOverCurrent() { return this.overCurrent; }

    public Integer getPageNum() { return this.pageNum; }

    /**
     * Returns 0 for an Output whose site id was never set.
     */
    public long getSiteID() { return this.siteID; }

    public Boolean getTriggered() { return this.triggered; }

    public void setConnectionOk(Boolean connectionOk) {
        this.connectionOk = connectionOk;
    }

    public void setConnectionTrouble(Boolean connectionTrouble) {
        this.connectionTrouble = connectionTrouble;
    }

    public void setControlledByTimeZone(Boolean controlledByTimeZone) {
        this.controlledByTimeZone = controlledByTimeZone;
    }

    public void setHorn(Boolean horn) {
        this.horn = horn;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInOverload(Boolean inOverload) {
        this.inOverload = inOverload;
    }

    public void setInUse(Boolean inUse) {
        this.inUse = inUse;
    }

    public void setMissing(Boolean missing) {
        this.missing = missing;
    }

    public void setOutputID(Integer outputID) {
        this.outputID = outputID;
    }

    public void setOutputImage(Boolean outputImage) {
        this.outputImage = outputImage;
    }
}
