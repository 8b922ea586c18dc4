/*
 * An Event subtype that adds no fields of its own.
 */
package unnamed;

public final class ControlEvent extends Event {}
