// Stand-in for the SmartKeeper API DTO CommissionInfo (ru.softlogic.keeper.api.model.commission): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.commission;

import java.util.Set;

import ru.softlogic.keeper.db.model.Commission;
import ru.softlogic.keeper.db.model.CommissionProfile;

public class CommissionInfo {

    private CommissionProfile commissionProfile;
    private Set<Commission> steps;

    public CommissionInfo(CommissionProfile commissionProfile, Set<Commission> steps) {
        this.commissionProfile = commissionProfile;
        this.steps = steps;
    }

    public CommissionProfile getCommissionProfile() {
        return commissionProfile;
    }

    public Set<Commission> getSteps() {
        return steps;
    }
}
