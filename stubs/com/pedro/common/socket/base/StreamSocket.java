// Stand-in for RootEncoder's StreamSocket (com.pedro.common.socket.base), whose library is not served.
package com.pedro.common.socket.base;

/** Base of the app's TCP and UDP stream sockets; it adds no members of its own here. */
public abstract class StreamSocket {
}
