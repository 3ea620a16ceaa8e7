/*
 * Indexes login types by short id; update replaces the whole index, keeping the last of any
 * duplicate ids.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.LoginType;

public class LoginTypeHolder {
    private final Map<Short, LoginType> items = new HashMap<>();

    public LoginTypeHolder(){

    }

    public void update(Collection<LoginType> list){
        items.clear();
        for (LoginType s : list){
            items.put(s.getId(), s);
        }
    }

    public LoginType getLoginType(Short id){
        return items.get(id);
    }

    public Collection<LoginType> getAll(){
        // The returned view is backed by the map, so a later update changes what a caller already
        // holds.
        return items.values();
    }
}
