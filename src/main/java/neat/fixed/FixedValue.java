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
}
