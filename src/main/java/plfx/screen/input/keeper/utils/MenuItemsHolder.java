/*
 * Indexes menu items by id and groups every item that has a parent under that parent value, with
 * each group sorted by fullOrder after the update pass. findByServiceId returns the first item in
 * hash-map order whose service has the given id, so when several items match, which one comes back
 * is not fixed.
 */
package plfx.screen.input.keeper.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.softlogic.keeper.db.model.MenuItem;

public class MenuItemsHolder {
    private final Map<Integer, MenuItem> items = new HashMap<>();
    private final Map<Integer, List<MenuItem>> childs = new HashMap<>();

    public void update(Collection<MenuItem> ref){
        items.clear();
        childs.clear();
        for (MenuItem mi : ref){
            items.put(mi.getId(), mi);
            if (mi.getPid() != null){
                // Groups are keyed by the getPid() value itself, not by an id taken from a parent
                // object.
                List<MenuItem> list = childs.get(mi.getPid());
                if (list == null){
                    list = new ArrayList<>();
                    childs.put(mi.getPid(), list);
                }
                list.add(mi);
            }
        }
        childs.values().stream().forEach(l -> l.sort((o1,o2) -> o1.getFullOrder().compareTo(o2.getFullOrder())));
    }

    public MenuItem getItem(Integer id){
        return items.get(id);
    }

    public List<MenuItem> getChilds(Integer id){
        return childs.get(id);
    }

    public MenuItem findByServiceId(Short sid){
        MenuItem res = null;
        // Objects.equals lets a null sid match a service whose id is null; items without a service
        // are skipped.
        for (MenuItem it : items.values())
            if (it.getService() != null && Objects.equals(it.getService().getId(), sid)){
                res = it;
                break;
            }
        return res;
    }
}
