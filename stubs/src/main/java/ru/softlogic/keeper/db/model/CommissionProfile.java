// Stand-in for the SmartKeeper model class CommissionProfile (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class CommissionProfile extends BaseEntity<Short> {

    private String name;
    private Boolean usePaymentSources;

    public String getName() {
        return name;
    }

    public Boolean getUsePaymentSources() {
        return usePaymentSources;
    }
}
