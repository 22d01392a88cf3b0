// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.basic.Label;

/**
 * The caption of a value shown beside it.
 */
public class LabeledValue extends Label {
    public LabeledValue(String id, String label) {
        super(id, label);
    }
}
