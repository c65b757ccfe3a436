package app.gfx.core;

/**
 * The owner of {@link Gesture} links, told when one of its links is bound to another's.
 */
public interface Linkable {

    /** Another owner's link was bound to this owner's link. */
    public void onLinkAttached(Gesture link);

    /** This owner's link was bound to the other owner's. */
    public void onLinkBound(Gesture link, Linkable other);
}
