/*
 * Gives each area filter option a distinct single-bit value, from 0x01 up to 0x80, which
 * getValue() returns.
 */
package au.com.caltezo.ifob_control;

enum AreaFilter {
    FILTER_ON_NOT_USED(0x01),
    FILTER_ON_USED(0x02),
    FILTER_ON_ARMED(0x04),
    FILTER_ON_NOT_ARMED(0x08),
    FILTER_ON_TEST_REQUIRED(0x10),
    FILTER_ON_AREA(0x20),
    FILTER_ON_AREA_MASK(0x40),
    FILTER_ON_SENIOR_WATCH(0x80);

    private int value;

    AreaFilter(int value) { this.value = value; }
    public int getValue() { return value; }
}
