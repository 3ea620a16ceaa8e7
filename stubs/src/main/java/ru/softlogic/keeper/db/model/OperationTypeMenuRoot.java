// Stand-in for the SmartKeeper model class OperationTypeMenuRoot (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class OperationTypeMenuRoot extends BaseEntity<Integer> {

    private OperationType operationType;
    private Integer menuItem;

    public OperationType getOperationType() {
        return operationType;
    }

    public Integer getMenuItem() {
        return menuItem;
    }
}
