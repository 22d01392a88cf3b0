// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link QuartzCommand} job to the task service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobCommand {

    JobName jobName();

    String description() default "";

    /** At most one instance runs at a time on this node. */
    boolean singleton() default false;

    /** At most one instance runs at a time in the whole cluster. */
    boolean clusterSingleton() default false;

    /** Whether the job may be pinned to a chosen node. */
    boolean allowedAffinity() default true;

    TaskUser schedulerUser();

    TaskUser manualUser();
}
