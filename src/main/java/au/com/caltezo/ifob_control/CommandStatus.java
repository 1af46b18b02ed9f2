/*
 * Holds a single named offset into a control command reply, read through getCode; here that offset
 * is 20.
 */
package au.com.caltezo.ifob_control;

/**
 * Offsets in a control command reply. The per-area results of arming or disarming all areas
 * start at BAT14_CMD_RESP_START, where the data of every other panel reply starts too.
 */
enum CommandStatus {
    BAT14_CMD_RESP_START(20);

    private int code;

    CommandStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
