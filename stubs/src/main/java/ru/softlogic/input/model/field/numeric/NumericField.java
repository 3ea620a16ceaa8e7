// Stand-in for the form model's NumericField (ru.softlogic.input.model.field.numeric), kind "numeric": a number, optionally validated.
package ru.softlogic.input.model.field.numeric;

import ru.softlogic.input.model.field.IdentityField;
import ru.softlogic.input.model.field.text.NumericRangeValidator;

public class NumericField extends IdentityField {

    private transient NumericRangeValidator validator;

    public void setValidator(NumericRangeValidator validator) {
        this.validator = validator;
    }

    public NumericRangeValidator getValidator() {
        return validator;
    }
}
