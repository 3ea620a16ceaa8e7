// Stand-in for the SmartKeeper API DTO DTOEmailChange (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOEmailChange {

    private String email;

    public DTOEmailChange() {
    }

    public DTOEmailChange(String email) {
        this.email = email;
    }
}
