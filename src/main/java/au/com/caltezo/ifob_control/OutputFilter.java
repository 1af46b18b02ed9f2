/*
 * Bit flags for filtering outputs: each constant holds one distinct bit, so several can be
 * combined with bitwise OR into one int mask and tested with AND.
 */
package au.com.caltezo.ifob_control;

enum OutputFilter {
    FILTER_ON_AREA (0x000001),
    FILTER_ON_MISSING (0x000002),
    FILTER_ON_NOT_USED (0x000004),
    FILTER_ON_USED (0x000008),
    FILTER_ON_OVERCURRENT (0x000010),
    FILTER_ON_CONNECTION_TROUBLE (0x000020),
    FILTER_ON_TRIGGERED (0x000040),
    FILTER_ON_SHOW_TRIGGERED (0x000080),
    /**
     * Declared out of bit order, so the flag is carried by the value, never the ordinal.
     */
    FILTER_ON_ON (0x000200),
    FILTER_WITH_ACCESS_CHECK (0x000100),
    FILTER_ON_QUICK_SELECT (0x000400),
    FILTER_ON_DOOR (0x000800),
    FILTER_ON_NOT_A_DOOR (0x001000),
    FILTER_ON_TIMEZONE_ENABLED (0x002000),
    FILTER_ON_FITTED (0x4000000)
    ;

    private int value;

    OutputFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
