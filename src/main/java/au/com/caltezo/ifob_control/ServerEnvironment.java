/*
 * Maps four server environments to codes 0 to 3, matching their declaration order.
 */
package au.com.caltezo.ifob_control;

enum ServerEnvironment {
    MYALARM_PROD_AU(0),
    MYALARM_PROD_EU(1),
    MYALARM_TEST(2),
    MYALARM_TEST_EU(3);

    private int code;

    ServerEnvironment(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
