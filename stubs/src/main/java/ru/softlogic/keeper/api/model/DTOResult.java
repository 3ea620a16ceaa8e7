// Stand-in for the SmartKeeper API DTO DTOResult (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

public class DTOResult {

    private int code;
    private String msg;
    private String msgCode;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgCode() {
        return msgCode;
    }
}
