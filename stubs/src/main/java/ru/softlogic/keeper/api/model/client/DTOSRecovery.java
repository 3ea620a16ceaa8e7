// Stand-in for the SmartKeeper API DTO DTOSRecovery (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTOSRecovery {

    private String login;
    private String secret;

    public DTOSRecovery() {
    }

    public DTOSRecovery(String login, String secret) {
        this.login = login;
        this.secret = secret;
    }
}
