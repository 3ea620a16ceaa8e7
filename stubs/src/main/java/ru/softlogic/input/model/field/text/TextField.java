// Stand-in for the form model's plain text field (ru.softlogic.input.model.field.text), kind "text" in the forms.
package ru.softlogic.input.model.field.text;

import ru.softlogic.input.model.field.IdentityField;

public class TextField extends IdentityField {
}
