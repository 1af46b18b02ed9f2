/*
 * Each constant holds a distinct single-bit mask, doubling from 1 to 32768 across 16 values, to be
 * combined with OR and tested with AND. Names shared with DeviceFilter carry different bits:
 * FILTER_ON_USED is 1 here but 8 there.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// EventFilter
/// </summary>
enum EventFilter {
    FILTER_ON_USED(1),
    FILTER_ON_TAMPER(2),
    FILTER_ON_MISSING(4),
    FILTER_ON_LOW_BATTERY(8),
    FILTER_ON_BATTERY_MISSING(16),
    FILTER_ON_CLOCK_TROUBLE(32),
    FILTER_ON_NOT_MISSING(64),
    FILTER_ON_NO_SIM(128),
    FILTER_ON_NO_SIM_1(256),
    FILTER_ON_NO_SIM_2(512),
    FILTER_ON_CANNOT_REGISTER_SIM(1024),
    FILTER_ON_CANNOT_REGISTER_SIM_1(2048),
    FILTER_ON_CANNOT_REGISTER_SIM_2(4096),
    FILTER_ON_NO_SERVICE(8192),
    FILTER_ON_NO_SIGNAL(16384),
    FILTER_ON_LOW_SIGNAL(32768);

    private int mask;

    EventFilter(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
