// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

/** Details of the client request the current thread serves. */
public final class RequestThreadLocal {
    private static final ThreadLocal<ClientInfo> CURRENT = new ThreadLocal<>();

    private record ClientInfo(String clientAddress, String userAgent) {
    }

    private RequestThreadLocal() {
    }

    /** Set by the server when it starts serving a request; cleared when done. */
    public static void set(String clientAddress, String userAgent) {
        CURRENT.set(new ClientInfo(clientAddress, userAgent));
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static String getClientAddress() {
        ClientInfo info = CURRENT.get();
        return info == null ? null : info.clientAddress();
    }

    public static String getUserAgent() {
        ClientInfo info = CURRENT.get();
        return info == null ? null : info.userAgent();
    }
}
