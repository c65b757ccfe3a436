/*
 * Abstract base with no members of its own, extended by the layers built on Point3Expr.
 */
package app.draw.shadow;

public abstract class EffectBase
extends ShadowBase {

}
