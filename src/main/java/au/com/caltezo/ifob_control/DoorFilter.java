/*
 * Names the bits of a door filter mask. Callers combine them with OR and test one with AND; for
 * example, 0x09 & FILTER_ON_USED's 0x08 is nonzero.
 */
package au.com.caltezo.ifob_control;

/**
 * Each value is a distinct bit up to 0x1000, so a combined mask fits in 13 bits; for example, AREA
 * with USED gives 0x09.
 */
enum DoorFilter {
    FILTER_ON_AREA(0x01),
    FILTER_ON_MISSING(0x02),
    FILTER_ON_NOT_USED(0x04),
    FILTER_ON_USED(0x08),
    FILTER_ON_IN_DOTL(0x10),
    FILTER_ON_IN_TROUBLE(0x20),
    FILTER_ON_IN_UNLOCKED(0x40),
    FILTER_ON_OVERRIDE(0x80),
    FILTER_ON_MANUAL_OVERRIDE(0x100),
    FILTER_ON_FORCED(0x200),
    FILTER_ON_USER_ACCESS(0x400),
    FILTER_ON_TIMEZONE_OVERRIDE(0x800),
    FILTER_ON_TIMEZONE_ENABLED(0x1000);

    private int value;

    /**
     * Setting all thirteen values gives 0x1FFF.
     */
    DoorFilter(int value) { this.value = value; }
    public int getValue() { return value; }
}
