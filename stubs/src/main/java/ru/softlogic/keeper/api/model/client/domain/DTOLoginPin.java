// Stand-in for the SmartKeeper API DTO DTOLoginPin (ru.softlogic.keeper.api.model.client.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.client.domain;

public class DTOLoginPin {

    private Long id;
    private Long client;
    private String msgCode;

    public Long getId() {
        return id;
    }

    public Long getClient() {
        return client;
    }

    public String getMsgCode() {
        return msgCode;
    }
}
