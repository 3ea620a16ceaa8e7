// Stand-in for the SmartKeeper API DTO DTORegistration (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTORegistration {

    private String login;

    public DTORegistration() {
    }

    public DTORegistration(String login) {
        this.login = login;
    }
}
