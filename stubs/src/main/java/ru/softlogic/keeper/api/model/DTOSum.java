// Stand-in for the SmartKeeper API DTO DTOSum (ru.softlogic.keeper.api.model): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model;

public class DTOSum {

    private int income;
    private int outcome;
    private int commission;

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getOutcome() {
        return outcome;
    }

    public void setOutcome(int outcome) {
        this.outcome = outcome;
    }

    public int getCommission() {
        return commission;
    }

    public void setCommission(int commission) {
        this.commission = commission;
    }

    @Override
    public String toString() {
        return "DTOSum[income=" + income + ", outcome=" + outcome + ", commission=" + commission + "]";
    }
}
