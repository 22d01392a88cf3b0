// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.wicket.component.help;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;

/**
 * A "?" mark showing the help text as its tooltip.
 */
public class HelpBubble extends Label {
    public HelpBubble(String id, String helpText) {
        super(id, "?");
        add(AttributeModifier.replace("title", helpText));
    }
}
