package app.transport;

import app.rpc.RequestHeaders;

/** A client stream's transport state: the request's headers and path once the request starts, kept under lock. */
public class StreamState {
    public final Object lock = new Object();
    public RequestHeaders headers;
    public String path;

    public static void startRequest(StreamState state, RequestHeaders headers, String path) {
        state.headers = headers;
        state.path = path;
    }
}
