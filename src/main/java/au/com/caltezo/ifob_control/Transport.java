/*
 * Maps each transport to the byte value sent for it, read through getCode: UDP is 1, UDP_FORWARD
 * is 2.
 */
package au.com.caltezo.ifob_control;

/**
 * The transport byte of a REMOTE_SESSION request and of its reply: how the server carries the
 * session that it opens.
 */
enum Transport {
    UDP(1),
    UDP_FORWARD(2);

    private int code;

    Transport(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
