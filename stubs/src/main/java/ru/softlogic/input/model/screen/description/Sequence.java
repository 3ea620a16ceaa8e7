// Stand-in for the form model's field sequence of a screen description (ru.softlogic.input.model.screen.description).
package ru.softlogic.input.model.screen.description;

import java.util.ArrayList;
import java.util.List;

import ru.softlogic.input.model.field.IdentityField;

public class Sequence {

    private List<IdentityField> fields = new ArrayList<>();

    public List<IdentityField> getFields() {
        return fields;
    }
}
