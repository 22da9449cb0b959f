/*
 * Receives each decoded incoming call with the ReplyHandler that answers it.
 */
package messaging;

import flutter.platform.MethodCall;
import flutter.platform.ReplyHandler;

public interface CallHandler {
    void handleMethodCall(MethodCall call, ReplyHandler reply);
}
