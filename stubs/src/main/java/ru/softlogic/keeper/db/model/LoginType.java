// Stand-in for the SmartKeeper model class LoginType (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;
import ru.softlogic.keeper.db.model.common.PrimaryKey;

public class LoginType extends BaseEntity<Short> implements PrimaryKey {

    private String code;
    private String name;
    private boolean usePin;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isUsePin() {
        return usePin;
    }
}
