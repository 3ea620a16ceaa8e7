// Stand-in for the SmartKeeper API DTO DTOPin (ru.softlogic.keeper.api.model.pin): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.pin;

public class DTOPin {

    private long id;
    private String msgCode1;
    private String msgCode2;

    public long getId() {
        return id;
    }

    public String getMsgCode1() {
        return msgCode1;
    }

    public String getMsgCode2() {
        return msgCode2;
    }
}
