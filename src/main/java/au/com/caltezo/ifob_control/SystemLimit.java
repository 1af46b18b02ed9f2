/*
 * Fixed upper counts for areas, zones, outputs, doors, keypads and shortcuts. DoorListAdapter's
 * addShortcut compares the shortcut count against SHORTCUT_MAX.
 */
package au.com.caltezo.ifob_control;

/// <summary>
/// Device limits
/// </summary>
enum SystemLimit {
    AREA_MAX(8),
    ZONE_MAX(144),
    OUTPUT_MAX(40),
    DOOR_MAX(16),
    KEYPAD_MAX(16),
    SHORTCUT_MAX(8);

    private int limit;

    SystemLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
