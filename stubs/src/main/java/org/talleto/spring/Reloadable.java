// Stand-in for the host's API: only the members the addon calls.
package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.config.CentralConfigKey;

/**
 * Marks a {@link ReloadableBean} implementation: the host calls its init() after the beans in
 * {@link #initAfter()} and reloads it when a listened configuration part changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reloadable {

    /** The interface the bean is registered under. */
    Class<? extends ReloadableBean> beanClass();

    Class<?>[] initAfter() default {};

    CentralConfigKey[] listenOn() default {};
}
