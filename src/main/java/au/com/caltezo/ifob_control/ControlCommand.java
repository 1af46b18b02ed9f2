/*
 * Lists control commands, each tied to a fixed integer read through getCode. Codes run 0 to 19,
 * then WARM_BOOT jumps to 100, so ordinal() matches getCode only up to FIRE.
 */
package au.com.caltezo.ifob_control;

enum ControlCommand {
    RESERVED(0),
    SET_DATE(1),
    SET_TIME(2),
    DISARM(3),
    ARM_ALL_ON(4),
    ARM_PART_ON(5),
    CHIME_ON(6),
    CHIME_OFF(7),
    OUTPUT_ON(8),
    OUTPUT_OFF(9),
    BYPASS_ZONE(10),
    UNBYPASS_ZONE(11),
    SET_CLOCK(12),
    DOOR_OPEN(13),
    DOOR_UNLOCK(14),
    DOOR_LOCK(15),
    ARM_PART_2_ON(16),
    PANIC(17),
    MEDICAL(18),
    FIRE(19),
    WARM_BOOT(100);

    private int code;

    ControlCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
