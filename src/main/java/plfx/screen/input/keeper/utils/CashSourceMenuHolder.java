/*
 * Each update rebuilds three indexes of cash source menu entries: every entry by id, entries with
 * a parent grouped under that parent's id, and root entries (no parent) grouped under their menu
 * profile's id. Both kinds of group are sorted by ascending sortOrder. The getters return null for
 * an id that has no entries rather than an empty list.
 */
package plfx.screen.input.keeper.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.softlogic.keeper.db.model.CashSourceMenu;

public class CashSourceMenuHolder {

    private final Map<Integer, CashSourceMenu> items = new HashMap<>();
    private final Map<Integer, List<CashSourceMenu>> childs = new HashMap<>();
    private final Map<Integer, List<CashSourceMenu>> menuProfiles = new HashMap<>();

    public void update(Collection<CashSourceMenu> ref){
        items.clear();
        childs.clear();
        menuProfiles.clear();
        for (CashSourceMenu csm : ref){
            items.put(csm.getId(), csm);
            // Children are keyed by the parent object's id, so the parent itself need not be in
            // ref for its children to be grouped.
            if (csm.getPid() != null){
                List<CashSourceMenu> list = childs.get(csm.getPid().getId());
                if (list == null){
                    list = new ArrayList<>();
                    childs.put(csm.getPid().getId(), list);
                }
                list.add(csm);
            }
            // A root entry must carry a menu profile; otherwise getCashSourceMenuProfile().getId()
            // throws.
            if (csm.getPid() == null){
                List<CashSourceMenu> list = menuProfiles.get(csm.getCashSourceMenuProfile().getId());
                if (list == null){
                    list = new ArrayList<>();
                    menuProfiles.put(csm.getCashSourceMenuProfile().getId(), list);
                }
                list.add(csm);
            }
        }
        // Sorting runs once, after every entry has been placed, so each list ends in ascending
        // sortOrder no matter what order ref came in.
        for (List<CashSourceMenu> l : childs.values())
            Collections.sort(l,(o1,o2) -> o1.getSortOrder().compareTo(o2.getSortOrder()));
        for (List<CashSourceMenu> l : menuProfiles.values())
            Collections.sort(l,(o1,o2) -> o1.getSortOrder().compareTo(o2.getSortOrder()));
    }

    public CashSourceMenu getItem(Integer id){
        return items.get(id);
    }

    public List<CashSourceMenu> getChilds(Integer id){
        return childs.get(id);
    }

    public List<CashSourceMenu> getChildsByMenuProfile(Integer id){
        return menuProfiles.get(id);
    }
}
