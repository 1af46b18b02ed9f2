/*
 * Gives six panel error names consecutive integer codes from 994 through 999, each returned by
 * getCode.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// PanelErrorCode
/// </summary>
enum PanelErrorCode {
    BAD_CHECKSUM(994),
    NO_FREE_SESSIONS(995),
    PANEL_NOT_ONLINE(996),
    NO_REPLY_FOR_PACKET_SENT(997),
    NO_PACKET(998),
    PANEL_NAK(999);

    private int code;

    PanelErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
