package neat.util.asset;

/**
 * Something that an {@link AssetLoader} makes from the program's resources.
 */
public interface Asset {
}
