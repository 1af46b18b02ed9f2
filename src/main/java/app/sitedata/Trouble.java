/*
 * Carries one trouble entry: an id, trouble number, device and type codes, a short description and
 * the owning site's id, as plain data with no logic.
 */
package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with troubleDao. troubleDevice and
 * troubleType are boxed and may be null, and siteID reads 0 when never set.
 */
public class Trouble {
    /**
     * id is the Long key, and troubleID is a separate Integer; nothing here ties them together.
     */
    private Long id;
    private Integer troubleID;
    private Integer troubleDevice;
    private Integer troubleType;

    private String troubleShortDesc;
    private long siteID;

    /**
     * Stores all six arguments as given. Three Integer parameters sit in a row, so swapped codes
     * are stored silently.
     */
    public Trouble(Long id, Integer troubleID, Integer troubleDevice, Integer troubleType,
            String troubleShortDesc, long siteID) {
        this.id = id;
        this.troubleID = troubleID;
        this.troubleDevice = troubleDevice;
        this.troubleType = troubleType;
        this.troubleShortDesc = troubleShortDesc;
        this.siteID = siteID;
    }

    public Trouble() {
    }

    public Long getId() { return this.id; }

    public long getSiteID() { return this.siteID; }

    public Integer getTroubleDevice() { return this.troubleDevice; }

    public Integer getTroubleID() {return this.troubleID; }

    public String getTroubleShortDesc() { return this.troubleShortDesc; }

    public Integer getTroubleType() {
        return this.troubleType;
    }

    public void setId(Long id) { this.id = id; }

    public void setSiteID(long siteID) { this.siteID = siteID; }

    public void setTroubleDevice(Integer troubleDevice) { this.troubleDevice = troubleDevice; }

    public void setTroubleID(Integer troubleID) { this.troubleID = troubleID; }

    /**
     * The description is stored as given, and null is accepted.
     */
    public void setTroubleShortDesc(String troubleShortDesc) { this.troubleShortDesc = troubleShortDesc; }

    public void setTroubleType(Integer troubleType) {
        this.troubleType = troubleType;
    }
}
