/*
 * Empty interface; it declares no methods for implementers to supply.
 */
package app.cache;

public interface Marker {
}
