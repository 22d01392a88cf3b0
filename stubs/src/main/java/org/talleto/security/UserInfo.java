// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UserInfo {
    private String username;
    private String email;

    /**
     * A missing user name counts as anonymous too.
     */
    public static boolean isAnonymous(String username) {
        return username == null || "anonymous".equals(username);
    }
}
