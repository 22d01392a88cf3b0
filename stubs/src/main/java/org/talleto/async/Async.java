// Stand-in for the host's API: only the members the addon calls.
package org.talleto.async;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that the host runs on a background thread (or on a named work queue)
 * instead of on the caller's thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {

    /** Run as the system user rather than as the caller. */
    boolean authenticateAsSystem() default false;

    /** The work queue to run on; a blank name means no work queue. */
    WorkQueueConfig workQueue() default @WorkQueueConfig;

    /** Start only after the caller's transaction commits. */
    boolean delayUntilAfterCommit() default false;
}
