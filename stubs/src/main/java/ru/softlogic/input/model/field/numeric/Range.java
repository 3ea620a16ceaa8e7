// Stand-in for the form model's Range (ru.softlogic.input.model.field.numeric): min..max, both included.
package ru.softlogic.input.model.field.numeric;

public class Range {

    private final float min;
    private final float max;

    public Range(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(float v) {
        return v >= min && v <= max;
    }

    @Override
    public String toString() {
        return min + ".." + max;
    }
}
