// Stand-in for the SmartKeeper API DTO DTOChangeNumber (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOChangeNumber {

    private String phone;
    private String secret;

    public DTOChangeNumber() {
    }

    public DTOChangeNumber(String phone, String secret) {
        this.phone = phone;
        this.secret = secret;
    }
}
