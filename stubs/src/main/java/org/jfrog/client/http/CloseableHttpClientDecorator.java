// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.client.http;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Delegates to a wrapped client. {@link #onClose()} runs the owner's close hook once (e.g. stopping an
 * idle-connection monitor) without closing the client itself; {@link #close()} closes both.
 */
public class CloseableHttpClientDecorator extends CloseableHttpClient {
    private final CloseableHttpClient delegate;
    private final Runnable closeHook;
    private final AtomicBoolean hookRan = new AtomicBoolean();

    public CloseableHttpClientDecorator(CloseableHttpClient delegate, Runnable closeHook) {
        this.delegate = delegate;
        this.closeHook = closeHook;
    }

    public void onClose() {
        if (hookRan.compareAndSet(false, true)) {
            closeHook.run();
        }
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        onClose();
        delegate.close();
    }

    @Override
    @SuppressWarnings("deprecation")
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
