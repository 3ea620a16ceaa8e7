// Stand-in for the SmartKeeper API DTO DTOLogin (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTOLogin {

    private String login;
    private String password;

    public DTOLogin() {
    }

    public DTOLogin(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
