// Stand-in for the form model's SelectorField (ru.softlogic.input.model.field.selector), kind "selector": a choice among the items of its store.
package ru.softlogic.input.model.field.selector;

import java.util.List;

import ru.softlogic.input.model.field.IdentityField;

public class SelectorField extends IdentityField {

    private StaticStore store = new StaticStore(new java.util.ArrayList<>());

    public List<SelectorItem> getItems() {
        return store.getItems();
    }

    public void setStore(StaticStore store) {
        this.store = store;
    }
}
