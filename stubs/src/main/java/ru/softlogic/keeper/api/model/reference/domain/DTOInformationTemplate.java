// Stand-in for the SmartKeeper API DTO DTOInformationTemplate (ru.softlogic.keeper.api.model.reference.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.reference.domain;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class DTOInformationTemplate extends BaseEntity<Integer> {

    private String name;
    private String text;

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
