// Stand-in for the SmartKeeper model class Operation (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import java.util.Date;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Operation extends BaseEntity<Long> {

    private MenuItem menuItem;
    private Service service;
    private OperationType operationType;
    private Date dateAdd;
    private Long sumOut;
    private Short state;

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public Service getService() {
        return service;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public Date getDateAdd() {
        return dateAdd;
    }

    public Long getSumOut() {
        return sumOut;
    }

    public Short getState() {
        return state;
    }
}
