/*
 * Maps five connection failure kinds to fixed integer codes, each read back through getCode.
 */
package au.com.caltezo.ifob_control;

enum ConnectionError {

    NO_FREE_SESSIONS(5),
    PANEL_NOT_ONLINE(8),
    PANEL_QUARANTINED(11),
    PANEL_NOT_SEEN_RECENTLY(12),
    PANEL_SUSPENDED(14);

    private int code;
    ConnectionError(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
