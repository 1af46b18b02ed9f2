package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with troubleDao. zoneId and areaId are
 * boxed and may be null, and timestamp reads 0 when never set.
 */
public class Trouble {
    private Long id;
    private Integer typeCode;
    private Integer zoneId;
    private Integer areaId;

    private String description;
    private long timestamp;

    /**
     * Arguments are stored as given, in field declaration order. The three Integer parameters can
     * be swapped without a compile error.
     */
    public Trouble(Long id, Integer typeCode, Integer zoneId, Integer areaId,
            String description, long timestamp) {
        this.id = id;
        this.typeCode = typeCode;
        this.zoneId = zoneId;
        this.areaId = areaId;
        this.description = description;
        this.timestamp = timestamp;
    }

    public Trouble() {
    }

    public Long getId() { return this.id; }

    public long getTimestamp() { return this.timestamp; }

    public Integer getZoneId() { return this.zoneId; }

    public Integer getTypeCode() {return this.typeCode; }

    public String getDescription() { return this.description; }

    public Integer getAreaId() {
        return this.areaId;
    }

    public void setId(Long id) { this.id = id; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setZoneId(Integer zoneId) { this.zoneId = zoneId; }

    public void setTypeCode(Integer typeCode) { this.typeCode = typeCode; }

    public void setDescription(String description) { this.description = description; }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

}
