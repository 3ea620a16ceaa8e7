// Stand-in for the SmartKeeper API DTO DTOVHistory (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

import java.util.Collection;

import ru.softlogic.keeper.db.model.Operation;
import ru.softlogic.keeper.db.model.OperationAttribute;

public class DTOVHistory {

    private Operation operation;
    private Collection<OperationAttribute> attributes;

    public Operation getOperation() {
        return operation;
    }

    public Collection<OperationAttribute> getAttributes() {
        return attributes;
    }
}
