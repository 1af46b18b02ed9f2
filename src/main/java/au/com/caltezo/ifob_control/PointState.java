/*
 * Point states with integer codes 0 to 3, read through getValue().
 */
package au.com.caltezo.ifob_control;

enum PointState {
    NOT_USED(0), OFF(1), ON(2), TROUBLE(3);

    private int value;

    PointState(int value) { this.value = value; }
    public int getValue() { return value; }
}
