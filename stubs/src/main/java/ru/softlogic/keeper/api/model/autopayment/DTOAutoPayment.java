// Stand-in for the SmartKeeper API DTO DTOAutoPayment (ru.softlogic.keeper.api.model.autopayment): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.autopayment;

import java.util.Date;

import ru.softlogic.keeper.api.model.DTOAccount;
import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.db.model.AutoPaymentInterval;

public class DTOAutoPayment {

    private DTOAccount account;
    private String name;
    private DTOSum sum;
    private Long clientAccount;
    private Short operationType;
    private AutoPaymentInterval autoPaymentInterval;
    private short executeHour;
    private boolean confirm;
    private Date dbegin;
    private Date dend;
    private boolean active;

    public DTOAutoPayment() {
    }

    public DTOAutoPayment(DTOAccount account, String name, DTOSum sum, Long clientAccount, Short operationType, AutoPaymentInterval autoPaymentInterval, short executeHour, boolean confirm, Date dbegin, Date dend, boolean active) {
        this.account = account;
        this.name = name;
        this.sum = sum;
        this.clientAccount = clientAccount;
        this.operationType = operationType;
        this.autoPaymentInterval = autoPaymentInterval;
        this.executeHour = executeHour;
        this.confirm = confirm;
        this.dbegin = dbegin;
        this.dend = dend;
        this.active = active;
    }
}
