/*
 * Names three fault filter bits. Combining all of them gives 0x07, and testing one is mask &
 * getValue() != 0.
 */
package au.com.caltezo.ifob_control;

/**
 * Each value is a distinct bit, so filters combine into one mask with OR.
 */
enum FaultFilter {

    FILTER_ON_PANEL(0x01),

    FILTER_ON_NOT_ACKNOWLEDGED(0x02),

    FILTER_ON_AREA(0x04);

    private int value;

    private FaultFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
