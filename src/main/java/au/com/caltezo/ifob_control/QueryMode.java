/*
 * Three query modes, each carrying a fixed integer code read through getValue.
 */
package au.com.caltezo.ifob_control;

enum QueryMode {
	QUERY_NEXT (0x01),
	QUERY_PREV (0x02),
	QUERY_EXISTS (0x03);

	private int value;

	QueryMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
