/*
 * Power-supply filter flags, each holding one distinct bit of the low byte as its mask, so any set
 * of them can be ORed into one value without overlap.
 */
package au.com.caltezo.ifob_control;

enum PowerSupplyFilter {
    FILTER_ON_USED(0b00000001),
    FILTER_ON_TAMPER(0b00000010),
    FILTER_ON_MISSING(0b00000100),
    FILTER_ON_LOW_BATTERY(0b00001000),
    FILTER_ON_BATTERY_MISSING(0b00010000),
    FILTER_ON_AC_FAIL(0b00100000),
    FILTER_ON_OUTPUT_TROUBLE(0b01000000),
    FILTER_ON_INCLUDE_VIRTUAL(0b10000000);

    private int mask;

    private PowerSupplyFilter(int mask) {
        this.mask = mask;
    }

    public int getValue() {
        return this.mask;
    }
}
