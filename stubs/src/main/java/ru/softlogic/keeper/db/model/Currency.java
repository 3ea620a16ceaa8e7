// Stand-in for the SmartKeeper model class Currency (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Currency extends BaseEntity<Integer> {

    private String code;
    private String name;
    private boolean useDefault;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean getUseDefault() {
        return useDefault;
    }
}
