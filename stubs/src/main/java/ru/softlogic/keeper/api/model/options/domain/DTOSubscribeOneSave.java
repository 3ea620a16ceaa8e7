// Stand-in for the SmartKeeper API DTO DTOSubscribeOneSave (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOSubscribeOneSave {

    private short messageType;
    private short eventType;
    private boolean selected;

    public DTOSubscribeOneSave() {
    }

    public DTOSubscribeOneSave(short messageType, short eventType, boolean selected) {
        this.messageType = messageType;
        this.eventType = eventType;
        this.selected = selected;
    }
}
