/*
 * Holds one packet header constant whose code is 15.
 */
package au.com.caltezo.ifob_control;

enum PacketHeader {
    MYALARM_PLENGTH_HEADER(15);

    private int code;

    PacketHeader(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
