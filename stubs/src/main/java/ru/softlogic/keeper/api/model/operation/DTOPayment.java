// Stand-in for the SmartKeeper API DTO DTOPayment (ru.softlogic.keeper.api.model.operation): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.operation;

import java.util.List;

import ru.softlogic.keeper.api.model.DTOAccount;
import ru.softlogic.keeper.api.model.DTOAttribute;
import ru.softlogic.keeper.api.model.DTOSum;

/**
 * Payment fields set one by one; only the sum has a getter, and the int operation number stays 0
 * unless set.
 */
public class DTOPayment {

    private DTOAccount account;
    private DTOSum sum;
    private List<DTOAttribute> systemAttributes;
    private Short cashSource;
    private Long clientAccount;
    private Short operationType;
    private Short commissionProfile;
    private int operationNumber;

    public void setAccount(DTOAccount account) {
        this.account = account;
    }

    public DTOSum getSum() {
        return sum;
    }

    public void setSum(DTOSum sum) {
        this.sum = sum;
    }

    public void setSystemAttributes(List<DTOAttribute> systemAttributes) {
        this.systemAttributes = systemAttributes;
    }

    public void setCashSource(Short cashSource) {
        this.cashSource = cashSource;
    }

    public void setClientAccount(Long clientAccount) {
        this.clientAccount = clientAccount;
    }

    public void setOperationType(Short operationType) {
        this.operationType = operationType;
    }

    public void setCommissionProfile(Short commissionProfile) {
        this.commissionProfile = commissionProfile;
    }

    public void setOperationNumber(int operationNumber) {
        this.operationNumber = operationNumber;
    }
}
