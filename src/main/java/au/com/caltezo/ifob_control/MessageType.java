/*
 * Maps the five message types to codes 1 to 5, so each code is its ordinal plus one.
 */
package au.com.caltezo.ifob_control;

enum MessageType {
    COMMAND(1),
    QUERY(2),
    CONFIRM(3),
    ENDSESSION(4),
    RESPONSE(5);

    private int code;

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
