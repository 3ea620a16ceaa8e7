// Stand-in for the SmartKeeper model class AutoPayment (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import java.util.Date;

import ru.softlogic.keeper.db.model.common.BaseEntity;

/**
 * Getters only: nothing in this class sets the template or schedule fields.
 */
public class AutoPayment extends BaseEntity<Long> {

    private Template template;
    private AutoPaymentInterval autoPaymentInterval;
    private Short executeHour;
    private Date dbegin;
    private Date dend;
    private Date lastExecutionDate;

    public Template getTemplate() {
        return template;
    }

    public AutoPaymentInterval getAutoPaymentInterval() {
        return autoPaymentInterval;
    }

    public Short getExecuteHour() {
        return executeHour;
    }

    public Date getDbegin() {
        return dbegin;
    }

    public Date getDend() {
        return dend;
    }

    public Date getLastExecutionDate() {
        return lastExecutionDate;
    }
}
