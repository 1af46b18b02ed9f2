/*
 * Names seven byte slots, BYTE0 to BYTE6, and maps them to the consecutive indexes 20 through 26.
 */
package au.com.caltezo.ifob_control;

enum MessageByteIndex
{
    BYTE0 (20),
    BYTE1 (21),
    BYTE2 (22),
    BYTE3 (23),
    BYTE4 (24),
    BYTE5 (25),
    BYTE6 (26);

    private int index;

    MessageByteIndex (int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
