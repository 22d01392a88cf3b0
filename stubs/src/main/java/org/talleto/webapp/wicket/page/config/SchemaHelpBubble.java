// Stand-in for the host's API: only the members the addon calls.
package org.talleto.webapp.wicket.page.config;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.wicket.component.help.HelpBubble;

/**
 * A help bubble for a configuration field, named by the component id without its ".help" suffix; the text names
 * that field of the configuration schema.
 */
public class SchemaHelpBubble extends HelpBubble {
    public SchemaHelpBubble(String id) {
        super(id, "Configuration field '" + StringUtils.removeEnd(id, ".help") + "'");
    }
}
