/*
 * Filter flags with distinct power-of-two values, so several can be combined in one int by bitwise
 * OR.
 */
package au.com.caltezo.ifob_control;

enum IfobFilterFlag {
    FILTER_ON_USED (1),
    FILTER_ON_MISSING (2),
    FILTER_ON_TAMPER (8),
    FILTER_ON_JAMMED (16);

    private int flag;

    IfobFilterFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
