// Stand-in for the SmartKeeper API DTO DTOAttribute (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

public class DTOAttribute {

    private String key;
    private String value;
    private String keyTitle;
    private String valueTitle;

    public DTOAttribute() {
    }

    public DTOAttribute(String key, String value, String keyTitle, String valueTitle) {
        this.key = key;
        this.value = value;
        this.keyTitle = keyTitle;
        this.valueTitle = valueTitle;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getKeyTitle() {
        return keyTitle;
    }

    public String getValueTitle() {
        return valueTitle;
    }
}
