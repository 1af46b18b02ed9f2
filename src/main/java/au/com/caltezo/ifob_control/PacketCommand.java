/*
 * Maps packet commands to integer codes. Codes 0 to 14 equal their ordinals, then HISTORY and
 * PANEL_INFO jump to 20 and 21, so read numeric values through getCode.
 */
package au.com.caltezo.ifob_control;

enum PacketCommand {
    RESERVED(0),
    REGISTRATION(1),
    RESTART(2),
    EVENT(3),
    POLL(4),
    REMOTE_SESSION(5),
    NEW_ENCRYPTION_KEY(6),
    HOLE_PUNCH(7),
    FORWARD_RAS(8),
    RAS_REPLY(9),
    QUERY_RAS(10),
    FORWARD_COMMAND(11),
    REGISTER_MOBILE(12),
    APP_SITE_PARAMETERS(13),
    INSTALLER_INFO(14),
    HISTORY(20),
    PANEL_INFO(21);

    private int code;

    PacketCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
