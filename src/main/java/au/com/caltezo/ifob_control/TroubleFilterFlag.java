/*
 * Trouble filter masks, each a distinct power of two from 2 to 32, so several can share one int.
 */
package au.com.caltezo.ifob_control;

enum TroubleFilterFlag {
	FILTER_ON_TAMPER(2),
	FILTER_ON_MISSING(4),
	FILTER_ON_LOW_BATTERY(8),
	FILTER_ON_BATTERY_MISSING(16),
	FILTER_ON_CLOCK_TROUBLE(32);

	private int mask;
	
	TroubleFilterFlag(int mask) {
		this.mask = mask;
	}
	
	public int getMask() {
		return mask;
	}
}
