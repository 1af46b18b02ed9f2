package app.sitedata;

/**
 * Each instance is the row type that DaoSession registers with messageDao. Boxed fields may be
 * null, and receivedAt reads 0 when never set.
 */
public class Message {
    private Long id;
    /**
     * title has no setter. It can only be set through the full constructor.
     */
    private String title;
    private String author;
    private String category;
    private String body;
    private String link;
    private String icon;
    /**
     * read and pinned are boxed, so unboxing a null one throws NullPointerException.
     */
    private Boolean read;
    private Boolean pinned;
    private long receivedAt;

    /**
     * Arguments are stored as given, in field declaration order. Most are Strings, so swapped
     * arguments still compile.
     */
    public Message(Long id, String title, String author, String category,
            String body, String link, String icon, Boolean read, Boolean pinned,
            long receivedAt) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.category = category;
        this.body = body;
        this.link = link;
        this.icon = icon;
        this.read = read;
        this.pinned = pinned;
        this.receivedAt = receivedAt;
    }

    public Message() {
    }

    public String getBody() {
        return this.body;
    }

    public Long getId() {
        return this.id;
    }

    public Boolean getPinned() {
        return this.pinned;
    }

    public String getLink() {
        return this.link;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getTitle() {
        return this.title;
    }

    public String getIcon() {
        return this.icon;
    }

    public Boolean getRead() {
        return this.read;
    }

    public long getReceivedAt() {
        return this.receivedAt;
    }

    public String getCategory() {
        return this.category;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
