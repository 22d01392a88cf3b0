// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

/** The context of a download request. */
public class DownloadRequestContext implements InternalRequestContext {
    private final Request request;

    public DownloadRequestContext(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }
}
