/*
 * Names two integer index values, 20 and 22, read through getCode.
 */
package au.com.caltezo.ifob_control;

enum ConfigIndex {
    NEXT_DEVICE_INDEX(20),
    DESCRIPTION_START(22);

    private int code;

    ConfigIndex(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
