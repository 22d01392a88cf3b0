// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

public interface RepoDescriptor {

    String getKey();

    RepoType getType();
}
