// Stand-in for the host's API: only the members the addon calls.
package org.talleto.throtlling.generic.rrl.service;

/**
 * Limits the rate of outgoing requests; handed to the host's remote repositories.
 */
public interface IRequestRateLimiterService {
}
