// Stand-in for the SmartKeeper API DTO SumResult (ru.softlogic.keeper.api.model.commission): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.commission;

public class SumResult {

    private int out;
    private int commission;
    private int rest;

    public SumResult(int out, int commission, int rest) {
        this.out = out;
        this.commission = commission;
        this.rest = rest;
    }

    public int getOut() {
        return out;
    }

    public int getCommission() {
        return commission;
    }

    public int getRest() {
        return rest;
    }
}
