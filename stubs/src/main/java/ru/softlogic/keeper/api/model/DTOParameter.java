// Stand-in for the SmartKeeper API DTO DTOParameter (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class DTOParameter extends BaseEntity<Integer> {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
