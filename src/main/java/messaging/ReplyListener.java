/*
 * Takes a reply that is already decoded, as MessageChannel.send delivers it.
 */
package messaging;

public interface ReplyListener {
    void onHandledReply(Object reply);
}
