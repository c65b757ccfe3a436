package neat.core;

/**
 * A number packed with 16 fraction bits.
 */
public interface PackedValue {

    public long rawValue();
}
