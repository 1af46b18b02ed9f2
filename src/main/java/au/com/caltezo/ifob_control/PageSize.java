/*
 * Four fixed page sizes, 4, 8, 12 and 16, each returned by getSize.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// Page size
/// </summary>
enum PageSize {
    PAGE_4(4),
    PAGE_8(8),
    PAGE_12(12),
    PAGE_16(16);

    private int size;

    PageSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
