// Stand-in for the host's API: only the members the addon calls.
package org.talleto.evidence;

import java.util.List;

import org.talleto.repo.RepoPath;

/**
 * Creates evidence records from signed OCI attestations.
 */
public interface EvidenceCreationService {

    boolean isEvidenceOCICreationAllowed();

    /**
     * Records the attestation as evidence on each of the subject paths.
     */
    void createEvidenceOCI(List<RepoPath> subjectPaths, String attestation, String publicKey);
}
