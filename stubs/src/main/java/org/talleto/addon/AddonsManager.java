// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon;

import org.talleto.common.addon.Addon;

public interface AddonsManager {

    /**
     * The installed add-on of this type, or the host's default one when none is installed.
     */
    <T extends Addon> T addonByType(Class<T> type);
}
