// Stand-in for the host's API: only the members the addon calls.
package org.talleto.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.common.repo.PackageType;

/**
 * Labels the activity of a class's or method's calls (package type, activity group) for the
 * host's activity tracking.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ActivityDetails {

    PackageType[] value() default {};

    String group() default "";
}
