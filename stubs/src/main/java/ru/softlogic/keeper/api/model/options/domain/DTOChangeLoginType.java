// Stand-in for the SmartKeeper API DTO DTOChangeLoginType (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOChangeLoginType {

    private short type;

    public DTOChangeLoginType() {
    }

    public DTOChangeLoginType(short type) {
        this.type = type;
    }
}
