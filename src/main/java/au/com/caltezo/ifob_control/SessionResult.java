/*
 * Session outcome codes, numbered 0 to 6 in declaration order and exposed through getValue().
 */
package au.com.caltezo.ifob_control;

enum SessionResult {
    BAD(0), OK(1), END_SESSION(2),
    BAD_HOLE_PUNCH_CODE(3), UNKNOWN_MOBILE_DEVICE(4),
    NO_FREE_SESSIONS(5), TEST(6);

    private int value;

    SessionResult(int value) { this.value = value; }
    public int getValue() { return value; }
}
