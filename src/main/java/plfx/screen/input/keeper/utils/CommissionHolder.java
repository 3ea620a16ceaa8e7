/*
 * Groups commissions under their commission profile on update, and on request pairs a profile with
 * its set of commissions in a CommissionInfo.
 */
package plfx.screen.input.keeper.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.softlogic.keeper.api.model.commission.CommissionInfo;
import ru.softlogic.keeper.db.model.Commission;
import ru.softlogic.keeper.db.model.CommissionProfile;

public class CommissionHolder {

    private final Map<Short, CommissionProfile> profiles = new HashMap<>();
    private final Map<Short, Set<Commission>> commissions = new HashMap<>();

    public void update(Collection<CommissionProfile> ps, Collection<Commission> cs){
        profiles.clear();
        commissions.clear();
        for (CommissionProfile p : ps) {
            profiles.put(p.getId(), p);
            // Every profile gets an empty set up front, so a profile with no commissions yields an
            // empty set; a commission whose profile id is not in ps finds no set and throws
            // NullPointerException below.
            commissions.put(p.getId(), new HashSet<>());
        }
        for (Commission c : cs) {
            commissions.get(c.getCommissionProfile().getId()).add(c);
        }
    }

    public CommissionInfo getCommissionInfo(short profileId){
        // An unknown profileId hands CommissionInfo two nulls.
        return new CommissionInfo(profiles.get(profileId), commissions.get(profileId));
    }
}
