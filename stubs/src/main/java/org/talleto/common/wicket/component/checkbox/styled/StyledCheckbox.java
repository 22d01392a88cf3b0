// Stand-in for the host's API: only the members the addon calls.
package org.talleto.common.wicket.component.checkbox.styled;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.model.IModel;

public class StyledCheckbox extends CheckBox {
    public StyledCheckbox(String id) {
        super(id);
    }

    public StyledCheckbox(String id, IModel<Boolean> model) {
        super(id, model);
    }

    public void setTitle(String title) {
        add(AttributeModifier.replace("title", title));
    }

    public boolean isChecked() {
        return Boolean.TRUE.equals(getModelObject());
    }
}
