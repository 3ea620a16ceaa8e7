// Stand-in for the SmartKeeper API DTO DTOTemplateInfo (ru.softlogic.keeper.api.model.template): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.template;

import java.util.Collection;

import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.db.model.Template;
import ru.softlogic.keeper.db.model.TemplateAttribute;

public class DTOTemplateInfo {

    private Template template;
    private Collection<TemplateAttribute> attributes;
    private DTOSum sum;

    public Template getTemplate() {
        return template;
    }

    public Collection<TemplateAttribute> getAttributes() {
        return attributes;
    }

    public DTOSum getSum() {
        return sum;
    }
}
