// Stand-in for the SmartKeeper model class CashSourceMenu (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class CashSourceMenu extends BaseEntity<Integer> {

    private CashSourceMenu pid;
    private CashSourceMenuProfile cashSourceMenuProfile;
    private Integer sortOrder;
    private String name;
    private CashSource cashSource;

    public CashSourceMenu getPid() {
        return pid;
    }

    public CashSourceMenuProfile getCashSourceMenuProfile() {
        return cashSourceMenuProfile;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    public CashSource getCashSource() {
        return cashSource;
    }
}
