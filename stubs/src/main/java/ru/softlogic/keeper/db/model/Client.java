// Stand-in for the SmartKeeper model class Client (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Client extends BaseEntity<Long> {

    private String login;
    private String email;
    private LoginType loginType;
    private short payPasswordType;

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public short getPayPasswordType() {
        return payPasswordType;
    }

    public void setPayPasswordType(short payPasswordType) {
        this.payPasswordType = payPasswordType;
    }
}
