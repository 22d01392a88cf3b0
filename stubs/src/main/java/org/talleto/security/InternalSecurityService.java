// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security;

public interface InternalSecurityService {
    boolean isAnonAccessEnabled();

    /**
     * Returns the password in the form handed out to clients (encrypted when the host requires it), or the given
     * password unchanged.
     */
    String createEncryptedPasswordIfNeeded(UserInfo user, String password);
}
