/*
 * Lists the states a device can be in, each tied to a fixed int code from 0 to 6.
 */
package au.com.caltezo.ifob_control;

enum DeviceState {
    NOT_INSTALLED(0),
    NOT_USED(1),
    NORMAL(2),
    OPEN(3),
    TAMPER(4),
    IN_ALARM(5),
    TROUBLE(6);

    private int code;

    DeviceState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
