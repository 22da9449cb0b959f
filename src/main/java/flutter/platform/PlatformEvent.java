/*
 * Marker interface with no methods; implementers share only this type.
 */
package flutter.platform;

public interface PlatformEvent {
}
