// Stand-in for the SmartKeeper API DTO DTOSubscribeOne (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOSubscribeOne {

    private short messageType;
    private short eventType;
    private boolean selected;
    private boolean editable;

    public short getMessageType() {
        return messageType;
    }

    public short getEventType() {
        return eventType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }
}
