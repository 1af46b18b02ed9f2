/*
 * Each constant holds a distinct single-bit mask, doubling from 1 up to 16384, so filters can be
 * combined with bitwise OR into one int and tested with AND; getMask returns that bit.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// DeviceFilter
/// </summary>
enum DeviceFilter {
    FILTER_ON_AREA(1),
    FILTER_ON_MISSING(2),
    FILTER_ON_NOT_USED(4),
    FILTER_ON_USED(8),
    FILTER_ON_TAMPER(16),
    FILTER_ON_PANIC(32),
    FILTER_ON_MEDICAL(64),
    FILTER_ON_FIRE(128),
    FILTER_ON_QUARANTINE(256),
    FILTER_ON_TEMPERATURE_ALARM(512),
    FILTER_ON_TEMPERATURE_ALARM_HI(1024),
    FILTER_ON_TEMPERATURE_ALARM_LO(2048),
    FILTER_ON_FINGER_PRINT_READER(4096),
    FILTER_ON_PROX_FITTED(8192),
    FILTER_ON_WIFI_FITTED(16384);

    private int mask;

    DeviceFilter(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
