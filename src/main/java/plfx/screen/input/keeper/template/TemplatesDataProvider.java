/*
 * Pages through the template set given to the constructor, reading its items in the order toArray
 * returns them.
 */
package plfx.screen.input.keeper.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import plfx.screen.input.keeper.DataProvider;

import ru.softlogic.keeper.api.model.template.DTOTemplateInfo;

public class TemplatesDataProvider implements DataProvider{
    Set<DTOTemplateInfo> templates;

    public TemplatesDataProvider(Set data){
        templates = data;
    }

    @Override
    public List getData(int page, short pageSize) {
        int p = page < 0 ? 0 : page;
        int have = templates.size();
        int ask = p * pageSize;
        // Example: with 5 items, page 0 and size 4, can is 4; page 1 gives ask 4 and can 1; page 2
        // gives ask 8 and can -3, so the method returns null rather than an empty list.
        int can = Math.min(have - ask, pageSize);
        List res = null;
        if (can > 0){
            res = new ArrayList<>();
            Object[] ar = templates.toArray();
            for (int i = 0; i < can ; i++){
                res.add(ar[ask + i]);
            }
        }
        return res;
    }
}
