// Stand-in for the form model's NumericRangeValidator (ru.softlogic.input.model.field.text): a number within one of the ranges.
package ru.softlogic.input.model.field.text;

import java.util.List;

import ru.softlogic.input.model.field.numeric.Range;

public class NumericRangeValidator {

    private final List<Range> ranges;

    public NumericRangeValidator(List<Range> ranges) {
        this.ranges = ranges;
    }

    public boolean isValid(String value) {
        float v;
        try {
            v = Float.parseFloat(value.trim());
        } catch (RuntimeException ex) {
            return false;
        }
        if (ranges.isEmpty()) {
            return true;
        }
        for (Range r : ranges) {
            if (r.contains(v)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return ranges.toString();
    }
}
