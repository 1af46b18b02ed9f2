package au.com.caltezo.ifob_control;

/**
 * Fields are boxed so they can be left unset. The int getters unbox them and throw
 * NullPointerException for any field that was never set.
 */
class ZoneRecord {

    private Integer type;
    private Integer address;
    private Integer flags;
    private Integer area;
    private Integer state;
    private Integer level;
    private Byte kind;
    private Integer group;
    private Integer index;

    int getType() {
        return type;
    }

    int getAddress() {
        return address;
    }

    int getFlags() {
        return flags;
    }

    int getArea() {
        return area;
    }

    int getState() {
        return state;
    }

    int getLevel() {
        return level;
    }

    /**
     * The Byte widens with its sign, so a stored 0xFF byte is returned as -1.
     */
    int getKind() {
        return kind;
    }

    int getGroup() {
        return group;
    }

    public int getIndex() {
        return index;
    }

    void setType(Integer type) {
        this.type = type;
    }

    void setAddress(Integer address) {
        this.address = address;
    }

    void setFlags(Integer flags) {
        this.flags = flags;
    }

    void setArea(Integer area) {
        this.area = area;
    }

    void setState(Integer state) {
        this.state = state;
    }

    void setLevel(Integer level) {
        this.level = level;
    }

    void setKind(Byte kind) {
        this.kind = kind;
    }

    void setGroup(Integer group) {this.group = group;}

    public void setIndex(Integer index) {
        this.index = index;
    }

}
