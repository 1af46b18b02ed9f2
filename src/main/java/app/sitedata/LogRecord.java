package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with logRecordDao. Boxed fields may be
 * null, and timestamp reads 0 when never set.
 */
public class LogRecord {
    private Long id;
    /**
     * userId and areaId have no setters. They can only be set through the full constructor.
     */
    private Integer userId;
    private Integer areaId;
    private String message;
    private String source;
    private Integer eventCode;
    private String details;
    private Integer category;
    private long timestamp;

    /**
     * Arguments are stored as given, in field declaration order, with no checks.
     */
    public LogRecord(Long id, Integer userId, Integer areaId, String message,
            String source, Integer eventCode, String details, Integer category,
            long timestamp) {
        this.id = id;
        this.userId = userId;
        this.areaId = areaId;
        this.message = message;
        this.source = source;
        this.eventCode = eventCode;
        this.details = details;
        this.category = category;
        this.timestamp = timestamp;
    }

    public LogRecord() {
    }

    public Integer getCategory() {
        return this.category;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public String getMessage() {
        return this.message;
    }

    public Long getId() {
        return this.id;
    }

    public String getSource() {
        return this.source;
    }

    public Integer getEventCode() {
        return this.eventCode;
    }

    public Integer getAreaId() {
        return this.areaId;
    }

    public String getDetails() {
        return this.details;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setEventCode(Integer eventCode) {
        this.eventCode = eventCode;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
