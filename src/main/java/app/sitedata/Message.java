/*
 * Carries one message: two separate message id strings, subject and content, two date-time
 * strings, read and alarm flags, and the owning site's id. It is plain data with no logic; each
 * field is stored and returned as given.
 */
package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with messageDao. Boxed fields may be
 * null, and siteID reads 0 when never set.
 */
public class Message {
    private Long id;
    /**
     * pushMessageID and myalarmMessageID are independent strings; nothing in this class links them
     * or requires either to be set.
     */
    private String pushMessageID;
    private String myalarmMessageID;
    private String subject;
    private String content;
    /**
     * Both date-time values are stored as Strings and never parsed or compared here.
     */
    private String messageDateTime;
    private String pushedDateTime;
    /**
     * read and isAlarm are boxed, so unboxing a null one throws NullPointerException.
     */
    private Boolean read;
    private Boolean isAlarm;
    private long siteID;

    /**
     * All ten arguments are stored in field order with no checks. Seven String parameters come
     * first in a row, so swapped strings still compile and are stored silently.
     */
    public Message(Long id, String pushMessageID, String myalarmMessageID, String subject,
            String content, String messageDateTime, String pushedDateTime, Boolean read, Boolean isAlarm,
            long siteID) {
        this.id = id;
        this.pushMessageID = pushMessageID;
        this.myalarmMessageID = myalarmMessageID;
        this.subject = subject;
        this.content = content;
        this.messageDateTime = messageDateTime;
        this.pushedDateTime = pushedDateTime;
        this.read = read;
        this.isAlarm = isAlarm;
        this.siteID = siteID;
    }

    public Message() {
    }

    public String getContent() {
        return this.content;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getIsAlarm() {
        return this.isAlarm;
    }

    public String getMessageDateTime() {
        return this.messageDateTime;
    }

    public String getMyalarmMessageID() {
        return this.myalarmMessageID;
    }

    public String getPushMessageID() {
        return this.pushMessageID;
    }

    public String getPushedDateTime() {
        return this.pushedDateTime;
    }

    public Boolean getRead() {
        return this.read;
    }

    public long getSiteID() {
        return this.siteID;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsAlarm(Boolean isAlarm) {
        this.isAlarm = isAlarm;
    }

    public void setMessageDateTime(String messageDateTime) {
        this.messageDateTime = messageDateTime;
    }

    public void setMyalarmMessageID(String myalarmMessageID) {
        this.myalarmMessageID = myalarmMessageID;
    }

    public void setPushedDateTime(String pushedDateTime) {
        this.pushedDateTime = pushedDateTime;
    }

    /**
     * Accepts null, which leaves the message neither read nor unread until a Boolean is set again.
     */
    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPushMessageID(String pushMessageID) {
        this.pushMessageID = pushMessageID;
    }
}
