// Stand-in for the SmartKeeper model class OperationAttribute (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class OperationAttribute extends BaseEntity<Long> {

    private String name;
    private String title;
    private String value;
    private String view;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getView() {
        return view;
    }
}
