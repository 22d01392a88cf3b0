// Stand-in for the host's API: only the members the addon calls.
package org.talleto.spring;

/**
 * A bean the host initialises after the context is up and destroys on shutdown or reload.
 */
public interface ReloadableBean {

    void init();

    void destroy();
}
