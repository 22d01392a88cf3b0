// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common;

import lombok.Value;

/**
 * One message of a status holder, with the HTTP-style status code it stands for.
 */
@Value
public class StatusEntry {
    int statusCode;
    String message;
}
