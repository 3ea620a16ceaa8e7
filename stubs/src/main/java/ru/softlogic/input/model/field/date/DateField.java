// Stand-in for the form model's DateField (ru.softlogic.input.model.field.date), kind "date": a date typed in its format.
package ru.softlogic.input.model.field.date;

import ru.softlogic.input.model.field.IdentityField;

public class DateField extends IdentityField {

    private String format;
    private String formatTitle;
    private transient AbsoluteDateRange dateRange;

    public void setDateRange(AbsoluteDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public AbsoluteDateRange getDateRange() {
        return dateRange;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormatTitle(String formatTitle) {
        this.formatTitle = formatTitle;
    }
}
