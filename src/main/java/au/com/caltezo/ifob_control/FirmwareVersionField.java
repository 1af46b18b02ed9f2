package au.com.caltezo.ifob_control;

/**
 * Maps each field of the firmware version to its index value
 */
enum FirmwareVersionField  {

  /**
   * Indices are not in field order: minor comes before major.
   */
  RevisionMajor(20),
  RevisionMinor(19),
  RevisionRelease(24),;

  private int value;

  private FirmwareVersionField(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
