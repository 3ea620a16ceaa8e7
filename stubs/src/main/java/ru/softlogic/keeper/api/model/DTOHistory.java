// Stand-in for the SmartKeeper API DTO DTOHistory (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

import java.util.Date;

public class DTOHistory {

    private int page;
    private short pageSize;
    private Date startDate;
    private Date endDate;

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(short pageSize) {
        this.pageSize = pageSize;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
