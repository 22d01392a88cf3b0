// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Data;

/** Settings every repository has: comma separated Ant-style include and exclude patterns. */
@Data
public class RepoBaseConfig {
    private String includesPattern = "**/*";
    private String excludesPattern = "";
}
