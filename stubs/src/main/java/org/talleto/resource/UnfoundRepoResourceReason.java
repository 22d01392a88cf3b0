// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

/** Why a resource was not found: an HTTP status and a message. */
public interface UnfoundRepoResourceReason {

    int getStatusCode();

    String getDetail();
}
