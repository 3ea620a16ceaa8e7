// Stand-in for the form model's InputElement (ru.softlogic.input.model): one entered value of a form field.
package ru.softlogic.input.model;

public class InputElement {

    private String key;
    private String keyTitle;
    private String value;
    private String valueTitle;
    private int flags;

    public InputElement() {
    }

    public InputElement(String key, String keyTitle, String value) {
        this(key, keyTitle, value, 0);
    }

    public InputElement(String key, String keyTitle, String value, int flags) {
        this.key = key;
        this.keyTitle = keyTitle;
        this.value = value;
        this.flags = flags;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public void setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueTitle() {
        return valueTitle;
    }

    public void setValueTitle(String valueTitle) {
        this.valueTitle = valueTitle;
    }

    @Override
    public String toString() {
        return value;
    }
}
