// Stand-in for the SmartKeeper API DTO DTOSecureLogin (ru.softlogic.keeper.api.model.client.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client.domain;

public class DTOSecureLogin {

    private DTOClientDescription dtoClientDescription;
    private DTOLoginPin dtoPin;

    public DTOClientDescription getDtoClientDescription() {
        return dtoClientDescription;
    }

    public DTOLoginPin getDtoPin() {
        return dtoPin;
    }
}
