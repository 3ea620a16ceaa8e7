// Stand-in for the SmartKeeper API DTO DTOOperationInformation (ru.softlogic.keeper.api.model.operation): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.operation;

import ru.softlogic.keeper.db.model.Operation;

public class DTOOperationInformation {

    private Operation operation;
    private String check;

    public Operation getOperation() {
        return operation;
    }

    public String getCheck() {
        return check;
    }
}
