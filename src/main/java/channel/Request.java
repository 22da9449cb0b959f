/*
 * Marker interface with no methods; implementers only share the type.
 */
package channel;

public interface Request {
}
