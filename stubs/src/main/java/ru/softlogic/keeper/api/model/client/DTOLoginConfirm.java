// Stand-in for the SmartKeeper API DTO DTOLoginConfirm (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTOLoginConfirm {

    private Long client;
    private String pin;

    public DTOLoginConfirm() {
    }

    public DTOLoginConfirm(Long client, String pin) {
        this.client = client;
        this.pin = pin;
    }
}
