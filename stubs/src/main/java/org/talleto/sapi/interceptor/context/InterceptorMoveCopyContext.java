// Stand-in for the host's API: only the members the addon calls.
package org.talleto.sapi.interceptor.context;

/** Extra details of a move or copy event passed to storage interceptors (none needed here). */
public class InterceptorMoveCopyContext {
}
