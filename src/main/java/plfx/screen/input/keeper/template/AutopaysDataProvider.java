/*
 * Pages through the auto-payment set given to the constructor, reading its items in the order
 * toArray returns them.
 */
package plfx.screen.input.keeper.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import plfx.screen.input.keeper.DataProvider;

import ru.softlogic.keeper.api.model.autopayment.DTOAutoPaymentInfo;

public class AutopaysDataProvider implements DataProvider{
    Set<DTOAutoPaymentInfo> autopays;

    public AutopaysDataProvider(Set data){
        autopays = data;
    }

    @Override
    public List getData(int page, short pageSize) {
        int p = page < 0 ? 0 : page;
        int have = autopays.size();
        int ask = p * pageSize;
        // Example: with 23 items, page 2 and size 10, ask is 20 and can is min(3, 10) = 3; a
        // negative page counts as page 0, and a page at or past the end leaves can at zero or
        // below and returns null instead of an empty list.
        int can = Math.min(have - ask, pageSize);
        List res = null;
        if (can > 0){
            res = new ArrayList<>();
            Object[] ar = autopays.toArray();
            for (int i = 0; i < can ; i++){
                res.add(ar[ask + i]);
            }
        }
        return res;
    }
}
