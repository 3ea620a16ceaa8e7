// Stand-in for the SmartKeeper API DTO DTOTemplate (ru.softlogic.keeper.api.model.template): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.template;

import ru.softlogic.keeper.api.model.DTOAccount;
import ru.softlogic.keeper.api.model.DTOSum;

public class DTOTemplate {

    private DTOAccount account;
    private String name;
    private DTOSum sum;
    private Long clientAccount;
    private Short operationType;
    private boolean active;

    public DTOTemplate() {
    }

    public DTOTemplate(DTOAccount account, String name, DTOSum sum, Long clientAccount, Short operationType, boolean active) {
        this.account = account;
        this.name = name;
        this.sum = sum;
        this.clientAccount = clientAccount;
        this.operationType = operationType;
        this.active = active;
    }
}
