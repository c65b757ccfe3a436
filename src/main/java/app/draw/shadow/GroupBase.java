/*
 * Abstract base with no members of its own, extended by the layers built on Vector2Expr.
 */
package app.draw.shadow;

public abstract class GroupBase
extends ShadowBase {

}
