// Stand-in for the SmartKeeper model class CashSource (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class CashSource extends BaseEntity<Short> {

    private String code;
    private String name;
    private ProcessingPaymentSource processingPaymentSource;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ProcessingPaymentSource getProcessingPaymentSource() {
        return processingPaymentSource;
    }
}
