// Stand-in for the SmartKeeper API DTO DTOSubscribeSave (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

import java.util.List;

public class DTOSubscribeSave {

    private List<DTOSubscribeOneSave> subscribes;

    public DTOSubscribeSave() {
    }

    public DTOSubscribeSave(List<DTOSubscribeOneSave> subscribes) {
        this.subscribes = subscribes;
    }
}
