// Stand-in for the SmartKeeper API DTO DTOResponse (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

public class DTOResponse {

    private DTOResult result;
    private Object data;

    public DTOResult getResult() {
        return result;
    }

    public void setResult(DTOResult result) {
        this.result = result;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
