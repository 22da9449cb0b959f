/*
 * Declares the operations a host implements for the platform channel: view creation, attachment,
 * sizing and scaling, clearing and disposal, event dispatch, request handling and an enabled
 * check.
 */
package flutter.platform;

import channel.Request;

import util.Result;

public interface PlatformCallbacks {
    void setFlag(boolean flag);

    void setScale(int offset, double width, double height);

    void setSize(int width, int height);

    void handleRequest(PlatformRequest request, Result result);

    void create(Request request);

    void clear(int viewId);

    long createAndGetId(Request request);

    void dispatch(PlatformEvent event);

    void dispose(int viewId);

    boolean isEnabled();

    void attach(Request request);
}
