/*
 * Names three panel states: unavailable, unchanged and changed.
 */
package au.com.caltezo.ifob_control;

enum PanelStatus {
    UNAVAILABLE (0x00),
    UNCHANGED (0x01),
    CHANGED (0x02);

    PanelStatus(int value) {

    }

}
