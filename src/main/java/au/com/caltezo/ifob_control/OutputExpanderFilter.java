/*
 * Three filter flags, each a single distinct bit (1, 2 and 8), read as ints through getValue.
 */
package au.com.caltezo.ifob_control;

enum OutputExpanderFilter {
    FILTER_ON_USED (0x0001),
    FILTER_ON_MISSING (0x0002),
    FILTER_ON_TAMPER (0x0008)
    ;

    private int value;

    OutputExpanderFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
