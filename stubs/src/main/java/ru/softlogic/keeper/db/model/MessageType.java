// Stand-in for the SmartKeeper model class MessageType (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class MessageType extends BaseEntity<Short> {

    private String code;
    private String name;
    private boolean clientChange;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean getClientChange() {
        return clientChange;
    }
}
