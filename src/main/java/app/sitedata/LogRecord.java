/*
 * Carries one log entry: an id, event and category codes, a row count, an event time string,
 * origin text and sequence, a section string and the owning site's id. It is plain data with no
 * logic; values are stored exactly as given.
 */
package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with logRecordDao. Boxed fields may be
 * null, and siteID reads 0 when never set.
 */
public class LogRecord {
    private Long id;
    /**
     * event, rowCount and category are boxed Integers with no range check, and any of them may be
     * null.
     */
    private Integer event;
    private Integer rowCount;
    /**
     * eventTime is kept as a String and never parsed here, so its format is whatever the caller
     * supplied.
     */
    private String eventTime;
    private String originDesc;
    private Integer originSequence;
    private String section;
    private Integer category;
    private long siteID;

    /**
     * Stores all nine arguments in field order with no checks. Several Integer and String
     * parameters alternate, so swapped arguments of the same type are stored silently.
     */
    public LogRecord(Long id, Integer event, Integer rowCount, String eventTime,
            String originDesc, Integer originSequence, String section, Integer category,
            long siteID) {
        this.id = id;
        this.event = event;
        this.rowCount = rowCount;
        this.eventTime = eventTime;
        this.originDesc = originDesc;
        this.originSequence = originSequence;
        this.section = section;
        this.category = category;
        this.siteID = siteID;
    }

    /**
     * Leaves every object field null; each value must then be set through its setter.
     */
    public LogRecord() {
    }

    public Integer getCategory() {
        return this.category;
    }

    public Integer getEvent() {
        return this.event;
    }

    public String getEventTime() {
        return this.eventTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getOriginDesc() {
        return this.originDesc;
    }

    public Integer getOriginSequence() {
        return this.originSequence;
    }

    public Integer getRowCount() {
        return this.rowCount;
    }

    public String getSection() {
        return this.section;
    }

    public long getSiteID() {
        return this.siteID;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOriginDesc(String originDesc) {
        this.originDesc = originDesc;
    }

    public void setOriginSequence(Integer originSequence) {
        this.originSequence = originSequence;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    public void setEvent(Integer event) {
        this.event = event;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }
}
