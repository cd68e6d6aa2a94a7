package app.transport;

/**
 * A client call's stream (gRPC's client stream, not on the classpath): the method it calls,
 * whether the call goes out as GET, and its transport state.
 */
public class ClientStream {
    public final Method methodDescriptor;
    public boolean useGet;
    public final StreamState state = new StreamState();

    public ClientStream(String fullMethodName) {
        this.methodDescriptor = new Method(fullMethodName);
    }

    /** The called method, by its full name ("package.Service/Method"). */
    public static final class Method {
        public final String fullMethodName;

        public Method(String fullMethodName) {
            this.fullMethodName = fullMethodName;
        }
    }
}
