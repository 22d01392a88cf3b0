// Stand-in for the host's API: only the members the addon calls.
package org.talleto.async;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the work queue an {@link Async} method runs on. Work items with equal keys queued on the
 * same work queue are merged.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface WorkQueueConfig {

    String name() default "";

    /** The caller waits until the queued work item has been processed. */
    boolean blockUntilFinished() default false;
}
