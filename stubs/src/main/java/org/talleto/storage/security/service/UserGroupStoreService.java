// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.security.service;

import org.talleto.security.UserInfo;

public interface UserGroupStoreService {

    /** The stored user with this name, or null. */
    UserInfo findUser(String userName);
}
