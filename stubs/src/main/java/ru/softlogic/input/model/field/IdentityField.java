// Stand-in for the form model's IdentityField (ru.softlogic.input.model.field): a form field with an id; forms name its kind.
package ru.softlogic.input.model.field;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import ru.softlogic.input.model.field.checkbox.CheckBoxField;
import ru.softlogic.input.model.field.date.DateField;
import ru.softlogic.input.model.field.numeric.NumericField;
import ru.softlogic.input.model.field.selector.SelectorField;
import ru.softlogic.input.model.field.text.TextField;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind", defaultImpl = TextField.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = TextField.class, name = "text"),
    @JsonSubTypes.Type(value = NumericField.class, name = "numeric"),
    @JsonSubTypes.Type(value = DateField.class, name = "date"),
    @JsonSubTypes.Type(value = CheckBoxField.class, name = "checkbox"),
    @JsonSubTypes.Type(value = SelectorField.class, name = "selector")})
public abstract class IdentityField {

    private String id;
    private String title;
    private String value;
    private boolean readOnly;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getFlags() {
        return 0;
    }
}
