// Stand-in for the SmartKeeper model class MenuItem (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class MenuItem extends BaseEntity<Integer> {

    private Integer pid;
    private Integer fullOrder;
    private String name;
    private String invitation;
    private int level;
    private int state;
    private String image2;
    private Service service;
    private OperationType operationType;
    private CommissionProfile commissionProfile;

    public Integer getPid() {
        return pid;
    }

    public Integer getFullOrder() {
        return fullOrder;
    }

    public String getName() {
        return name;
    }

    public String getInvitation() {
        return invitation;
    }

    public int getLevel() {
        return level;
    }

    public int getState() {
        return state;
    }

    public String getImage2() {
        return image2;
    }

    public Service getService() {
        return service;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public CommissionProfile getCommissionProfile() {
        return commissionProfile;
    }
}
