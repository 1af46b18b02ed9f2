/*
 * Names two session states, INITIAL with code 1 and END_SESSION with code 5.
 */
package au.com.caltezo.ifob_control;

enum SessionState {
    INITIAL(1),
    END_SESSION(5);

    private int code;

    SessionState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
