// Stand-in for the SmartKeeper API DTO DTOChangePassword (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOChangePassword {

    private String oldPassword;
    private String newPassword;

    public DTOChangePassword() {
    }

    public DTOChangePassword(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
