/*
 * Gives each filter constant a one-bit mask through getMask, so several filters fit in one value,
 * such as 0x01 | 0x08 = 0x09.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// ZoneExpanderFilter
/// </summary>
enum ZoneExpanderFilter {
    /**
     * Each mask is a single bit that can be combined with the others. Bit 0x04 has no constant.
     */
    FILTER_ON_USED(0x01),
    FILTER_ON_MISSING(0x02),
    FILTER_ON_TAMPER(0x08),
    FILTER_ON_NOT_VIRTUAL(0x10);

    private int mask;

    ZoneExpanderFilter(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
