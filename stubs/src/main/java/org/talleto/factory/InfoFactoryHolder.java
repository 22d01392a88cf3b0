// Stand-in for the host's API: only the members the addon calls.
package org.talleto.factory;

public final class InfoFactoryHolder {
    private static final InfoFactory FACTORY = new InfoFactory();

    private InfoFactoryHolder() {
    }

    public static InfoFactory get() {
        return FACTORY;
    }
}
