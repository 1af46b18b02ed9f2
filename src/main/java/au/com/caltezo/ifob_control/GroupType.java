/*
 * Maps group kinds to integer codes read through getCode. Codes run 0 to 22, then 29 to 37, so
 * from REPORTING_ROUTE_GROUP (ordinal 23, code 29) on, ordinal() differs from the code. Codes 29
 * to 37 match the same-named EventSource constants, but 19 to 22 name different things here.
 */
package au.com.caltezo.ifob_control;

enum GroupType {
    LOCAL_GROUP(0),
    SYSTEM_GROUP(1),
    AREA_GROUP(2),
    USER_GROUP(3),
    POINT_GROUP(4),
    OUTPUT_GROUP(5),
    CODEPAD_GROUP(6),
    READER_GROUP(7),
    TEF_GROUP(8),
    HIDDEN_LOCAL_GROUP(9),
    HIDDEN_POINT_GROUP(10),
    HIDDEN_AREA_GROUP(11),
    HIDDEN_USER_GROUP(12),
    HIDDEN_CODEPAD_GROUP(13),
    HIDDEN_SYSTEM_GROUP(14),
    HIDDEN_RAS_GROUP(15),
    HIDDEN_WEB_GROUP(16),
    HIDDEN_STATS_GROUP(17),
    HIDDEN_HOLIDAY_GROUP(18),
    HIDDEN_SEMIPROTECTED_GROUP(19),
    HIDDEN_SHORTCUT_GROUP(20),
    HIDDEN_SYSTEMSWINGER_GROUP(21),
    HIDDEN_PROTECTED_GROUP(22),
    REPORTING_ROUTE_GROUP(29),
    HIDDEN_INPUT_EXPANDER_GROUP(30),
    USER_FINGER_PRINT_GROUP(31),
    TIMER_GROUP(32),
    TIMEZONE_GROUP(33),
    DOOR_GROUP(34),
    HIDDEN_OUTPUT_GROUP(35),
    MACRO_GROUP(36),
    HIDDEN_MACRO_GROUP(37);




    private int code;

    GroupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
