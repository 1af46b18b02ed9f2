/*
 * Maps the two area parts to the integer codes 1 and 2.
 */
package au.com.caltezo.ifob_control;

enum AreaPart {
    AREA_PART_1(1),
    AREA_PART_2(2);

    private int code;

    AreaPart(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
