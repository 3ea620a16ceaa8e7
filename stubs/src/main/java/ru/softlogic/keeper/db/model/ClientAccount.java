// Stand-in for the SmartKeeper model class ClientAccount (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class ClientAccount extends BaseEntity<Long> {

    private String name;
    private long balance;
    private long reserve;

    public String getName() {
        return name;
    }

    public long getBalance() {
        return balance;
    }

    public long getReserve() {
        return reserve;
    }
}
