/*
 * Lists the connection modes, each with a fixed integer from getCode(); the codes run 0 to 7 in
 * declaration order, so each equals the constant's ordinal().
 */
package au.com.caltezo.ifob_control;

/**
 * Connection modes with their numeric codes.
 */
enum ConnectionMode {
    UNICAST_TO_PANEL (0),
    UNICAST_TO_MYALARM (1),
    UNICAST_TO_MYALARM_UDP (2),
    UNICAST_TO_MYALARM_UDP_FORWARD (3),
    BROADCAST (4),
    UNICAST_TO_MYALARM_UDP_INSTALLER_INFO (5),
    UNICAST_TO_MYALARM_UDP_HISTORY (6),
    OTHER (7);

    private int code;

    private ConnectionMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
