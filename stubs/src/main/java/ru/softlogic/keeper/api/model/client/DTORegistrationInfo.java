// Stand-in for the SmartKeeper API DTO DTORegistrationInfo (ru.softlogic.keeper.api.model.client): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client;

public class DTORegistrationInfo {

    private String codeRegLogic;
    private String code;
    private Long actionPinAccept;
    private String code2;

    public String getCodeRegLogic() {
        return codeRegLogic;
    }

    public String getCode() {
        return code;
    }

    public Long getActionPinAccept() {
        return actionPinAccept;
    }

    public String getCode2() {
        return code2;
    }
}
