// Stand-in for the form model's ScreenDescription (ru.softlogic.input.model.screen.description): a form, read from forms/<name>.json.
package ru.softlogic.input.model.screen.description;

public class ScreenDescription {

    private String type;
    private Sequence sequence = new Sequence();

    public String getType() {
        return type;
    }

    public Sequence getSequence() {
        return sequence;
    }
}
