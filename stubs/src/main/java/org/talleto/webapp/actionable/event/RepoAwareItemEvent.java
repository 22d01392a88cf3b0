// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.actionable.event;

/**
 * The event of an action on a repository item; actions receive it as is.
 */
public class RepoAwareItemEvent {
}
