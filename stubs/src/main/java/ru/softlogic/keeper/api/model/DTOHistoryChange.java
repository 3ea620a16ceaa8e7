// Stand-in for the SmartKeeper API DTO DTOHistoryChange (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

public class DTOHistoryChange {

    private Long lastId;
    private short limit;

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public void setLimit(short limit) {
        this.limit = limit;
    }
}
