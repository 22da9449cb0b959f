/*
 * Callback told, through one boolean, whether an event was handled.
 */
package input;

public interface HandledCallback {
    void onHandled(boolean handled);
}
