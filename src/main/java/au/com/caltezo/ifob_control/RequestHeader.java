/*
 * Nine header fields, each with one getter and one setter. sequence is held as a Byte and the
 * others as Integer, so only sequence is limited to -128..127.
 */
package au.com.caltezo.ifob_control;

/**
 * Fields are boxed so they can be left unset. The int getters unbox them and throw
 * NullPointerException for any field that was never set.
 */
class RequestHeader {

    private Integer typeCode;
    private Integer salt;
    private Integer maskedAccount;
    private Integer reserved;
    private Integer command;
    private Integer length;
    /**
     * setSequence takes a Byte, so a caller passing a counter must cast it: (byte) 200 stores -56.
     */
    private Byte sequence;
    private Integer session;
    private Integer route;

    int getTypeCode() {
        return typeCode;
    }

    int getSalt() {
        return salt;
    }

    int getMaskedAccount() {
        return maskedAccount;
    }

    int getReserved() {
        return reserved;
    }

    int getCommand() {
        return command;
    }

    int getLength() {
        return length;
    }

    /**
     * The Byte widens with its sign, so a stored 0xFF byte is returned as -1.
     */
    int getSequence() {
        return sequence;
    }

    int getSession() {
        return session;
    }

    /**
     * Unlike the other accessors, which are package-private, route's getter and setter are public.
     */
    public int getRoute() {
        return route;
    }

    /**
     * Every setter stores its argument as given; passing null returns the field to unset.
     */
    void setTypeCode(Integer typeCode) {
        this.typeCode = typeCode;
    }

    void setSalt(Integer salt) {
        this.salt = salt;
    }

    void setMaskedAccount(Integer maskedAccount) {
        this.maskedAccount = maskedAccount;
    }

    void setReserved(Integer reserved) {
        this.reserved = reserved;
    }

    void setCommand(Integer command) {
        this.command = command;
    }

    void setLength(Integer length) {
        this.length = length;
    }

    void setSequence(Byte sequence) {
        this.sequence = sequence;
    }

    void setSession(Integer session) {this.session = session;}

    public void setRoute(Integer route) {
        this.route = route;
    }

}
