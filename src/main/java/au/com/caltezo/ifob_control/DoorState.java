/*
 * Maps door states to codes 0 to 5, so each ordinal equals its code.
 */
package au.com.caltezo.ifob_control;

enum DoorState {
    NOT_USED(0),
    LOCKED(1),
    LOCKED_OVERRIDDEN(2),
    UNLOCKED(3),
    UNLOCKED_OVERRIDDEN(4),
    OPENED(5);

    private int code;

    DoorState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
