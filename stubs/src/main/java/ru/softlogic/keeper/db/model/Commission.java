// Stand-in for the SmartKeeper model class Commission (ru.softlogic.keeper.db.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.db.model;

import ru.softlogic.keeper.db.model.common.BaseEntity;

public class Commission extends BaseEntity<Integer> implements Comparable<Commission> {

    private CommissionProfile commissionProfile;
    private ProcessingPaymentSource processingPaymentSource;
    private int sumFrom;
    private double percent;
    private int fixed;

    public CommissionProfile getCommissionProfile() {
        return commissionProfile;
    }

    public ProcessingPaymentSource getProcessingPaymentSource() {
        return processingPaymentSource;
    }

    public int getSumFrom() {
        return sumFrom;
    }

    public double getPercent() {
        return percent;
    }

    public int getFixed() {
        return fixed;
    }

    @Override
    public int compareTo(Commission o) {
        return Integer.compare(id, o.id);
    }
}
