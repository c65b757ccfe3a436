package app.gfx.model;

/**
 * The base of the records of components drawn with two blend weights.
 */
public abstract class Params extends ComponentSource {

    public float weightA = 1, weightB;

    public void clear() {
        super.clear();
        weightA = 1;
        weightB = 0;
    }
}
