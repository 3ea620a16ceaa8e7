// Stand-in for the SmartKeeper API DTO DTOAccount (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

import java.util.List;

public class DTOAccount {

    private String account;
    private String account2;
    private List<DTOAttribute> attributes;
    private Integer menuItem;
    private Short service;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccount2(String account2) {
        this.account2 = account2;
    }

    public void setAttributes(List<DTOAttribute> attributes) {
        this.attributes = attributes;
    }

    public void setMenuItem(Integer menuItem) {
        this.menuItem = menuItem;
    }

    public void setService(Short service) {
        this.service = service;
    }
}
