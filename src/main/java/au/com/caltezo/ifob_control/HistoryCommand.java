package au.com.caltezo.ifob_control;

enum HistoryCommand  {
  // unused 0
  // we only ever fetch the latest for this profile
  GET_LATEST(1),
  // we have a bundle of events already fetched from the server
  EVENT_BUNDLE_FROM_SERVER(2),
  // this will return all events newer than the ID
  NEWER_THAN_ID(3),
  // this will return all events older than the ID
  OLDER_THAN_ID(4);

  /**
   * Codes start at 1, one above each ordinal; use getValue rather than ordinal.
   */
  private int value;

  private  HistoryCommand(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
