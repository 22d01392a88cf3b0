// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.repo;

public interface ResearchService {
}
