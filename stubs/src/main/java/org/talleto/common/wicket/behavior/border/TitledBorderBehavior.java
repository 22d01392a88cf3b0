// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.wicket.behavior.border;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.util.string.Strings;

/**
 * Wraps the component in a fieldset of the given CSS class whose legend is the title.
 */
public class TitledBorderBehavior extends Behavior {
    private final String cssClass;
    private final String title;

    public TitledBorderBehavior(String cssClass, String title) {
        this.cssClass = cssClass;
        this.title = title;
    }

    @Override
    public void beforeRender(Component component) {
        component.getResponse().write("<fieldset class=\"" + Strings.escapeMarkup(cssClass) + "\"><legend>"
                + Strings.escapeMarkup(title) + "</legend>");
    }

    @Override
    public void afterRender(Component component) {
        component.getResponse().write("</fieldset>");
    }
}
