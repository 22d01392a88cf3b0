// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.repo;

import lombok.Value;
import org.talleto.sapi.interceptor.context.DeleteContext;

// A path delete queued to run in the background.
@Value
public class AsyncDeleteWorkItem {
    boolean skipTrash;
    DeleteContext deleteContext;
}
