/*
 * Stores one SITE_NOTIFICATION row as a plain entity: four columns, each with a getter and setter,
 * and a constructor that takes them in field order. There is no session and there are no
 * relations.
 */
package app.sitedata;

/**
 * Entity mapped to table "SITE_NOTIFICATION": one push notification received for a site.
 * mainNotificationID is the id of the site's first notification, reused for the Android
 * notification.
 */
public class IdPair {
    private Long id;
    /**
     * Primitive int, so the no-argument constructor leaves it 0 rather than null, and an unset
     * value cannot be told apart from a stored 0.
     */
    private int mainNotificationID;
    private String messageText;
    private long siteID;

    public IdPair() {
    }

    public IdPair(Long id, int mainNotificationID, String messageText, long siteID) {
        this.id = id;
        this.mainNotificationID = mainNotificationID;
        this.messageText = messageText;
        this.siteID = siteID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMainNotificationID() {
        return mainNotificationID;
    }

    public void setMainNotificationID(int mainNotificationID) {
        this.mainNotificationID = mainNotificationID;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public long getSiteID() {
        return siteID;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }
}
