/*
 * Attaches a numeric code to each hardware field and mask constant, read through getValue.
 * Constants that share a code are still different enum constants. VOICE == UNIVERSAL_EXPANDER is
 * false even though both return 0x1F, so code that matches on getValue cannot tell them apart.
 */
package au.com.caltezo.ifob_control;

/**
 * Values are not unique: CHECKSUM_START and both INPUT_EXPAND constants are 0, and VOICE and
 * UNIVERSAL_EXPANDER share 0x1F.
 */
enum HardwareField {
    CHECKSUM_START	(0),
    CHECKSUM_END	(1),
    INPUT_EXPAND_LEFT 	(0),
    INPUT_EXPAND_RIGHT  (0),
    KEYPAD_LOW			(0x16),
    PANEL				(0x17),
    OUTPUT_EXPANDER		(0x18),
    RADIO				(0x19),
    ZONE				(0x1A),
    SERIAL				(0x1B),
    GSM					(0x1C),
    INPUT_EXPANDER		(0x1D),
    POWER				(0x1E),
    VOICE				(0x1F),
    ETHERNET			(0x26),
    RTC					(0x27),
    KEYPAD_SVX			(0x28),
    UNIVERSAL_EXPANDER	(0x1F),

    MASK_MIN				(0x01),
    MASK_MAX				(0x81),
    MASK_KEYPAD_MAX			(0x8001);

    private int value;

    HardwareField(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
