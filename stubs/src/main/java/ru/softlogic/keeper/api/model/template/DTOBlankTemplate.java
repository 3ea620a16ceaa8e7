// Stand-in for the SmartKeeper API DTO DTOBlankTemplate (ru.softlogic.keeper.api.model.template): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.template;

public class DTOBlankTemplate {

    private String name;

    public DTOBlankTemplate() {
    }

    public DTOBlankTemplate(String name) {
        this.name = name;
    }
}
