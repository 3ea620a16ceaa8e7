// Stand-in for the form model's AbsoluteDateRange (ru.softlogic.input.model.field.date): allowed dates and the initial one.
package ru.softlogic.input.model.field.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AbsoluteDateRange {

    private final Date min;
    private final Date max;
    private final Date initial;

    public AbsoluteDateRange(Date min, Date max, Date initial) {
        this.min = min;
        this.max = max;
        this.initial = initial;
    }

    @Override
    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
        return f.format(min) + ".." + f.format(max) + " (initial " + f.format(initial) + ")";
    }
}
