// Stand-in for the SmartKeeper model class Template (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Template extends BaseEntity<Long> {

    private String name;
    private int sumOut;
    private Service service;
    private MenuItem menuItem;
    private OperationType operationType;

    public String getName() {
        return name;
    }

    public int getSumOut() {
        return sumOut;
    }

    public Service getService() {
        return service;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public OperationType getOperationType() {
        return operationType;
    }
}
