/*
 * Callback through which a message's handler sends back reply bytes.
 */
package engine;

import java.nio.ByteBuffer;

/**
 * Takes the reply to one message. A null reply means the message was not implemented.
 */
public interface ReplySink {
    void send(ByteBuffer reply);
}
