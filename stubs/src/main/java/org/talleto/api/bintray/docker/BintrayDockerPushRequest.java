// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.bintray.docker;

import org.talleto.repo.RepoPath;

/**
 * Parameters of a Docker tag push to Bintray.
 */
public class BintrayDockerPushRequest {
    public String dockerRepository;
    public String dockerTagName;
    public String bintraySubject;
    public String bintrayRepo;
    public String bintrayPackage;
    public String bintrayTag;
    public RepoPath sourcePath;
    public boolean async;
}
