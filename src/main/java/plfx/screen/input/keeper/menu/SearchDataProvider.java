/*
 * Returns fixed-size pages from a set shared with the caller, by position in the set's iteration
 * order.
 */
package plfx.screen.input.keeper.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import plfx.screen.input.keeper.DataProvider;

import ru.softlogic.keeper.db.model.MenuItem;

public class SearchDataProvider implements DataProvider {

    Set<MenuItem> items;

    public SearchDataProvider(Set data) {
        this.items = data;
    }

    @Override
    public List getData(int page, short pageSize) {
        int p = page < 0 ? 0 : page;
        int have = items.size();
        int ask = p * pageSize;
        int can = Math.min(have - ask, pageSize);
        List res = null;
        if (can > 0) {
            res = new ArrayList<>();
            Object[] ar = items.toArray();
            for (int i = 0; i < can; i++) {
                res.add(ar[ask + i]);
            }
        }
        return res;
    }

}
