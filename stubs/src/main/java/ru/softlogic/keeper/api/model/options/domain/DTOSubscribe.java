// Stand-in for the SmartKeeper API DTO DTOSubscribe (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

import java.util.List;

public class DTOSubscribe {

    private List<DTOSubscribeOne> subscribes;

    public List<DTOSubscribeOne> getSubscribes() {
        return subscribes;
    }
}
