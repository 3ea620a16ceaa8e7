// Stand-in for the SmartKeeper model class ProviderType (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class ProviderType extends BaseEntity<Short> {

    private String name;

    public String getName() {
        return name;
    }
}
