// Stand-in for the SmartKeeper CommissionCalculator (ru.softlogic.keeper.api.model.commission): a profile's commission by its
// steps (the step with the highest lower bound the sum reaches: percent + fixed part, in cents), held between the min and max
// profiles' commission; from the sum to pay (calculateIncome) or from the money put in (calculate).
package ru.softlogic.keeper.api.model.commission;

import java.util.TreeSet;

import ru.softlogic.keeper.db.model.Commission;

public class CommissionCalculator {

    /** The commission of a profile for a sum: 0 without steps or below the lowest step. */
    public static int stepCommission(CommissionInfo ci, int sum) {
        Commission step = null;
        if (ci != null && ci.getSteps() != null) {
            for (Commission c : ci.getSteps()) {
                if (c.getSumFrom() <= sum && (step == null || c.getSumFrom() > step.getSumFrom())) {
                    step = c;
                }
            }
        }
        return step == null ? 0 : (int) Math.round(sum * step.getPercent() / 100.0) + step.getFixed();
    }

    /** The commission for a sum to pay, held between what the min and max profiles give. */
    public int commission(int sum, CommissionInfo ci, CommissionInfo min, CommissionInfo max) {
        int c = stepCommission(ci, sum);
        if (min != null) {
            c = Math.max(c, stepCommission(min, sum));
        }
        if (max != null) {
            c = Math.min(c, stepCommission(max, sum));
        }
        return c;
    }

    /** The money to put in for the sum to pay: out + commission(out). */
    public int calculateIncome(int out, CommissionInfo ci, CommissionInfo min, CommissionInfo max, Object params, short paymentSource) {
        return out + commission(out, ci, min, max);
    }

    /**
     * From the money put in: the largest out with out + commission(out) <= income. Between two step bounds of the three
     * profiles out + commission(out) does not fall, so each such range is searched by halves, the highest range first.
     */
    public SumResult calculate(int income, CommissionInfo ci, CommissionInfo min, CommissionInfo max, Object params, short paymentSource) {
        TreeSet<Integer> bounds = new TreeSet<>();
        bounds.add(0);
        for (CommissionInfo info : new CommissionInfo[] {ci, min, max}) {
            if (info != null && info.getSteps() != null) {
                info.getSteps().forEach(c -> bounds.add(Math.max(0, c.getSumFrom())));
            }
        }
        int hi = income;
        for (Integer lo : bounds.descendingSet()) {
            if (lo > hi) {
                continue;
            }
            if (lo + commission(lo, ci, min, max) <= income) {
                int a = lo;
                int b = hi;
                while (a < b) {
                    int m = a + (b - a + 1) / 2;
                    if (m + commission(m, ci, min, max) <= income) {
                        a = m;
                    } else {
                        b = m - 1;
                    }
                }
                int c = commission(a, ci, min, max);
                return new SumResult(a, c, income - a - c);
            }
            hi = lo - 1;
        }
        return new SumResult(0, 0, Math.max(income, 0));
    }
}
