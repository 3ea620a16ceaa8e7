// Stand-in for the SmartKeeper API DTO DTOPinConfirm (ru.softlogic.keeper.api.model.pin): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.pin;

public class DTOPinConfirm {

    private String pin;
    private String pin2;

    public DTOPinConfirm() {
    }

    public DTOPinConfirm(String pin) {
        this.pin = pin;
    }

    public DTOPinConfirm(String pin, String pin2) {
        this.pin = pin;
        this.pin2 = pin2;
    }
}
