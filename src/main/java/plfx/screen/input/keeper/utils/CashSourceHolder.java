/*
 * Indexes cash sources by short id after each update; looking a source up by its code is a linear
 * search.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.CashSource;

public class CashSourceHolder {
    private final Map<Short, CashSource> items = new HashMap<>();

    public void update(Collection<CashSource> ref) {
        items.clear();
        for (CashSource csm : ref){
            items.put(csm.getId(), csm);
        }
    }

    public CashSource getItem(Short id){
        return items.get(id);
    }

    public CashSource getItemByCode(String code){
        // Scans in hash-map order and calls equals on each source's code, so a source with a null
        // code throws; no match returns null.
        for (CashSource cs : items.values())
            if (cs.getCode().equals(code))
                return cs;
        return null;
    }
}
