// Stand-in for the SmartKeeper API DTO DTORecoveryInfo (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTORecoveryInfo {

    private String code;

    public String getCode() {
        return code;
    }
}
