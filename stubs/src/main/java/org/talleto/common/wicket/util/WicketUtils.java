// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.wicket.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.request.cycle.RequestCycle;

public final class WicketUtils {
    private WicketUtils() {
    }

    /**
     * The servlet request of the current Wicket request.
     */
    public static HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) RequestCycle.get().getRequest().getContainerRequest();
    }
}
