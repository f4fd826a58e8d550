/*
 * Marker interface with no methods, the declared type of Event.target.
 */
package unnamed;

public interface EventTarget {
}
