package au.com.caltezo.ifob_control;

/**
 * Each filter is a distinct single bit, so filters combine with bitwise OR into one int mask. The
 * highest, 0x8000000 (bit 27), still fits in a signed int.
 */
enum OutputFilter {
	FILTER_ON_AREA (0x01),
	FILTER_ON_MISSING (0x02),
	FILTER_ON_NOT_RF (0x04),
	FILTER_ON_USED (0x08),
	FILTER_ON_TROUBLE (0x10),
	FILTER_ON_OFF_NORMAL (0x20),
	FILTER_ON_IN_ALARM (0x40),
	FILTER_ON_ALARM_MEMORY (0x80),
	FILTER_ON_RF (0x100),
	FILTER_ON_TEST_ON_ARM (0x200),
	FILTER_ON_WALK_TEST_NOT_OK (0x400),
	FILTER_ON_BYPASSED (0x800),
	FILTER_ON_NOT_BYPASSED (0x1000),
	FILTER_ON_CHIME (0x2000),
	FILTER_ON_PART2 (0x4000),
	FILTER_ON_NOT_PART2 (0x8000),
	FILTER_ON_PART (0x10000),
	FILTER_ON_NOT_PART (0x20000),
	FILTER_ON_NOT_ARMED (0x40000),
	FILTER_ON_IN_ENTRY_TIME (0x80000),
	FILTER_ON_CHIME_MEMORY (0x100000),
	FILTER_ON_USER_ZONE_LOCK (0x200000),
	FILTER_ON_ARMED (0x400000),
	FILTER_ON_TAMPER (0x800000),
	FILTER_ON_SENSOR_WATCH (0x1000000),
	FILTER_ON_LOW_BATTERY (0x2000000),
	FILTER_ON_FITTED (0x4000000),
	FILTER_ON_NOT_TAMPER (0x8000000);

	private int value;

	OutputFilter(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
