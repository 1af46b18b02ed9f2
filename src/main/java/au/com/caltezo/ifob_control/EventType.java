package au.com.caltezo.ifob_control;

/**
 * Maps an event type to an unsigned integer value
 */
enum EventType {

    /** No event category */
    NO_CATEGORY(0),

    /** Access control */
    ACCESS(1),

    /** Area arm/disarm */
    ARM_DISARM(2),

    /** System emergency */
    EMERGENCY(3),

    /** System trouble */
    SYSTEM_TROUBLE(4),

    /** System test */
    TEST(5),

    /** Zone alarm */
    ZONE_ALARM(6),

    /** Bypass zone */
    ZONE_BYPASS(7),

    /** Zone normalized */
    ZONE_NORMAL(8),

    /** Zone trouble */
    ZONE_TROUBLE(9),

    /** Remote access */
    RAS(10);

    /**
     * Codes come from the constructor arguments, not the ordinal, so reordering the constants
     * keeps each value.
     */
    private int code;

    private EventType(int code) {
        this.code = code;
    }

    /**
     * @return The integer value of the event type
     */
    public int getCode() {
        return code;
    }
};
