// Stand-in for the SmartKeeper model class AutoPaymentInterval (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class AutoPaymentInterval extends BaseEntity<Short> {

    private String code;
    private String name;

    public AutoPaymentInterval() {
    }

    public AutoPaymentInterval(short id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
