/*
 * Keeps auto-payment intervals indexed by their short id, and each update call rebuilds the index
 * from scratch.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.softlogic.keeper.db.model.AutoPaymentInterval;

public class AutoPaymentIntervalHolder {

    private final Map<Short, AutoPaymentInterval> intervals = new HashMap<Short, AutoPaymentInterval>();

    public void update(Collection<AutoPaymentInterval> list){
        // Clearing first drops intervals that are absent from the new list; if two intervals share
        // an id, the later one wins.
        intervals.clear();
        for (AutoPaymentInterval s : list){
            intervals.put(s.getId(), s);
        }
    }

    public AutoPaymentInterval getInterval(Short id){
        return intervals.get(id);
    }

    public Collection<AutoPaymentInterval> getIntervals(){
        return intervals.values();
    }
}
