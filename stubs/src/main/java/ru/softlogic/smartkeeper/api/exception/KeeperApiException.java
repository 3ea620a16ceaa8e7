// Stand-in for the SmartKeeper API client's KeeperApiException: an error result of the server (message and message code).
package ru.softlogic.smartkeeper.api.exception;

import ru.softlogic.keeper.api.model.DTOResult;

public class KeeperApiException extends Exception {

    private final DTOResult result;

    public KeeperApiException(DTOResult result) {
        super(result.getMsg());
        this.result = result;
    }

    public String getMessageCode() {
        return result.getMsgCode();
    }

    public DTOResult getResult() {
        return result;
    }
}
