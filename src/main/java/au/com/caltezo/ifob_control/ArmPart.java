/*
 * Gives each of the two area parts a fixed int code. The ordinal is one lower, so
 * FOT14_AREA_PART_2 has ordinal 1 but value 2.
 */
package au.com.caltezo.ifob_control;

/**
 * Values start at 1; read them through getValue, not ordinal.
 */
enum ArmPart {

  FOT14_AREA_PART_1(1),
  FOT14_AREA_PART_2(2);

  private int value;

  private ArmPart(int value) {
    this.value = value;
  }

  public int getValue() {
      return value;
  }
}
