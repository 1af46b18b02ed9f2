/*
 * Gives each session message kind a code. Every constant except PANEL_INFO has code 1, and
 * PANEL_INFO has 2, so getCode cannot tell constants apart or be mapped back to one.
 */
package au.com.caltezo.ifob_control;

enum SessionMessageType {
    RESERVED(1),
    REGISTRATION(1),
    RESTART(1),
    EVENT(1),
    POLL(1),
    REMOTE_SESSION(1),
    NEW_ENCRYPTION_KEY(1),
    HOLE_PUNCH(1),
    FORWARD_RAS(1),
    RAS_REPLY(1),
    QUERY_RAS(1),
    FORWARD_COMMAND(1),
    REGISTER_MOBILE(1),
    APP_SITE_PARAMETERS(1),
    INSTALLER_INFO(1),
    HISTORY(1),
    PANEL_INFO(2);

    private int code;

    SessionMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
