// Stand-in for the SmartKeeper API DTO DTOChangePayPasswordSecure (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOChangePayPasswordSecure {

    private short type;
    private String password;
    private String secret;

    public DTOChangePayPasswordSecure() {
    }

    public DTOChangePayPasswordSecure(short type, String password, String secret) {
        this.type = type;
        this.password = password;
        this.secret = secret;
    }
}
