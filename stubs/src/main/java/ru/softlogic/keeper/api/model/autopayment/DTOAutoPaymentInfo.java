// Stand-in for the SmartKeeper API DTO DTOAutoPaymentInfo (ru.softlogic.keeper.api.model.autopayment): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.autopayment;

import java.util.Collection;

import ru.softlogic.keeper.db.model.AutoPayment;
import ru.softlogic.keeper.db.model.TemplateAttribute;

public class DTOAutoPaymentInfo {

    private AutoPayment autoPayment;
    private Collection<TemplateAttribute> attributes;

    public AutoPayment getAutoPayment() {
        return autoPayment;
    }

    public Collection<TemplateAttribute> getAttributes() {
        return attributes;
    }
}
