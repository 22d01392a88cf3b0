// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.common;

/**
 * The status of a move or copy of one or more items.
 */
public class MoveMultiStatusHolder extends BasicStatusHolder {

    public boolean isError() {
        return hasErrors();
    }
}
