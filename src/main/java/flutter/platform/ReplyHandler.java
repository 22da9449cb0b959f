/*
 * Answers one method call in one of two modes chosen by kind. With 0 it listens for the reply to a
 * restoration "push": success makes the pushed bytes the RestorationState's current data, errors
 * are logged, and not-implemented is ignored. Otherwise owner is a MethodCall whose channel codec
 * encodes the result or error, and the encoded reply goes to the ReplySink payload, with null sent
 * for not-implemented.
 */
package flutter.platform;

import android.util.Log;

import engine.ReplySink;

public final class ReplyHandler {
    // 0 = restoration data reply, otherwise a method call reply
    public final int kind;
    public final Object owner;
    public final Object payload;

    public ReplyHandler(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    public final void replyError(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.kind) {
            case 0:
                Log.e("RestorationChannel", "Error " + errorCode + " while sending restoration data to framework: " + errorMessage);
                return;
            default:
                ((ReplySink) this.payload).send(((MethodCall) this.owner).channel.codec.encodeError(errorCode, errorMessage, errorDetails));
                return;
        }
    }

    public final void replyNotImplemented() {
        switch (this.kind) {
            case 0:
                break;
            default:
                ((ReplySink) this.payload).send(null);
                break;
        }
    }

    public final void replySuccess(Object result) {
        switch (this.kind) {
            case 0:
                ((RestorationState) this.owner).data = (byte[]) this.payload;
                return;
            default:
                ((ReplySink) this.payload).send(((MethodCall) this.owner).channel.codec.encodeSuccess(result));
                return;
        }
    }
}
