/*
 * Maps seven panel states to the integer codes 0 to 6, each read back through getCode.
 */
package au.com.caltezo.ifob_control;

enum PanelState {
    NOT_USED(0), OFF_LINE(1),
    DISARMED(2),
    ARMED_ALL_ON(3),
    ARMED_PART_1_ON(4),
    ARMED_PART_2_ON(5),
    ARMED(6);

    private int code;
    PanelState(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
