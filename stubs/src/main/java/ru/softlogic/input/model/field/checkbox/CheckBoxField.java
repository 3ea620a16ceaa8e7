// Stand-in for the form model's CheckBoxField (ru.softlogic.input.model.field.checkbox), kind "checkbox": value "true"/"false".
package ru.softlogic.input.model.field.checkbox;

import ru.softlogic.input.model.field.IdentityField;

public class CheckBoxField extends IdentityField {
}
