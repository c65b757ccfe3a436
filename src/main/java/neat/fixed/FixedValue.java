package neat.fixed;

public interface FixedValue {
  /**
   * Returns the raw scaled representation.
   */
  public long rawValue();

  /**
   * Returns the integer part, truncated toward zero.
   */
  public long integerValue();

  /**
   * The integer part, under the name that the app/ files call it by.
   */
  public default long toLong() {
    return integerValue();
  }
}
