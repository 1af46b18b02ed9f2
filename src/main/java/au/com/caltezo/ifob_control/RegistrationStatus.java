/*
 * Holds one status, NOT_REGISTERED, whose code 31 marks an unregistered site's device index.
 */
package au.com.caltezo.ifob_control;

enum RegistrationStatus {
    NOT_REGISTERED(31);

    private int code;

    RegistrationStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
