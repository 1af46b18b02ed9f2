/*
 * Actions a shortcut can trigger, each carrying a code from 0 to 6 read through getValue.
 */
package au.com.caltezo.ifob_control;

public enum ShortcutAction {
    NOT_USED (0x00),
    ARM_ALL (0x01),
    ARM (0x02),
    ARM_PART_1 (0x03),
    ARM_PART_2 (0x04),
    DISARM (0x05),
    DISARM_ALL(0x06);

    private int value;

    ShortcutAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
