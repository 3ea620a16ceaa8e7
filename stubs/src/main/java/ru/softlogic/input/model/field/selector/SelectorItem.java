// Stand-in for the form model's SelectorItem (ru.softlogic.input.model.field.selector): one choice of a selector.
package ru.softlogic.input.model.field.selector;

import java.util.Map;

public class SelectorItem {

    private String title;
    private String name;
    private String value;
    private String image;
    private boolean enable = true;
    private transient Map<String, Object> customData;

    private SelectorItem() {
    }

    public SelectorItem(String title, String value) {
        this(title, null, value, null, true);
    }

    public SelectorItem(String title, String name, String value, String image, boolean enable) {
        this.title = title;
        this.name = name;
        this.value = value;
        this.image = image;
        this.enable = enable;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }
}
