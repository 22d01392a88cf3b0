// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

/** The descriptor of a remote repository's cache. */
public class LocalCacheRepoDescriptor extends LocalRepoDescriptor {
}
