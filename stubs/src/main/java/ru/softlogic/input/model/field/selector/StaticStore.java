// Stand-in for the form model's StaticStore (ru.softlogic.input.model.field.selector): a fixed list of selector items.
package ru.softlogic.input.model.field.selector;

import java.util.ArrayList;
import java.util.List;

public class StaticStore {

    private List<SelectorItem> items = new ArrayList<>();

    private StaticStore() {
    }

    public StaticStore(List<SelectorItem> items) {
        this.items = items;
    }

    public List<SelectorItem> getItems() {
        return items;
    }
}
