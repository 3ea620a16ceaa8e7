/*
 * Exercises payments end to end through the console kiosk and checks commission arithmetic
 * directly against Global. Most tests start with paymentMenu, which logs in afresh, then read the
 * wallet balance; that call navigates to home, so they open the payment menu again before choosing
 * a group and a service. Balances are compared in cents: a wallet payment drops it by sum plus
 * commission, a cash payment matching its total leaves it unchanged, and a refused payment changes
 * nothing. The last test calls calcCommission with commission infos from the references to pin the
 * percent, fixed, min and max rules.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import plfx.screen.input.keeper.utils.CommissionHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;

import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.api.model.commission.CommissionInfo;
import ru.softlogic.keeper.api.model.commission.SumResult;

/** Payment menu, service search, payment (wallet, cash, not enough money), commission rules. */
class PaymentTest extends KioskTest {

    /** From the login screen to the payment menu of a client; returns the menu printout. */
    private static String paymentMenu(String login, String password) {
        run("start");
        String s = login(login, password);
        // Some clients get a secret screen after the password; it is answered with fox in both
        // fields.
        if (s.contains("keeper/auth/secret")) {
            s = run("next secret=fox secret2=fox");
        }
        assertTrue(s.contains("keeper/home"), s);
        return run("payment");
    }

    /** The wallet balance shown on home, in cents. */
    private static long balance() {
        // Reads the first balance on the home printout, so 4800.00 becomes 480000.
        Matcher m = Pattern.compile("balance=(\\d+)\\.(\\d\\d)").matcher(run("home"));
        assertTrue(m.find());
        return Long.parseLong(m.group(1)) * 100 + Long.parseLong(m.group(2));
    }

    @Test
    void menuPagesHiddenItemsBackAndButtons() {
        String s = paymentMenu(PLAIN, "1111");
        assertTrue(s.contains("== MENU payment/main") && s.contains("1. Mobile") && s.contains("3. Internet"), s);
        // The main menu fits one page, so both paging buttons are hidden.
        assertTrue(s.contains("prev hidden, next hidden"), s);
        s = run("press 1");
        // The first group lists four services on its first page and has a second page.
        assertTrue(s.contains("== MENU payment/service") && s.contains("1. MTS") && s.contains("4. Tele2"), s);
        assertTrue(s.contains("prev hidden, next shown"), s);
        s = run("next");
        assertTrue(s.contains("1. Yota") && s.contains("2. Motiv") && !s.contains("3."), s);  // state 3 shown
        assertTrue(s.contains("prev shown, next hidden"), s);
        // With next hidden, pressing it gives the hidden marker instead of a page.
        assertTrue(run("next").contains("== HIDDEN next"));
        assertTrue(run("prev").contains("1. MTS"));
        assertTrue(run("back").contains("== MENU payment/main"));
        s = run("press 2");
        // The second group lists Gas while Test service and Heating are kept out.
        assertTrue(s.contains("3. Gas") && !s.contains("Test service") && !s.contains("Heating"), s);
        assertTrue(run("back").contains("== MENU payment/main"));
        assertTrue(run("action history").contains("== SCREEN keeper/history"));
        run("payment");
        // Templates opens a selector; prev returns from it to the main menu.
        assertTrue(run("action templates").contains("keeper/selector/tplmenu"));
        assertTrue(run("prev").contains("== MENU payment/main"));
        assertTrue(run("search").contains("== SCREEN keeper/search"));
        assertTrue(run("back").contains("== MENU payment/main"));
        assertTrue(run("back").contains("== SCREEN keeper/auth/login"));   // back from the root logs out
    }

    @Test
    void searchMatchesPagesAndStartsPayment() {
        paymentMenu(PLAIN, "1111");
        assertTrue(run("search").contains("keeper/search"));
        String s = run("find MTC");                       // a name prefix within one edit
        assertTrue(s.contains("1. MTS") && !s.contains("2.") && s.contains("prev disabled, next disabled"), s);
        s = run("find MEGAFN");
        assertTrue(s.contains("1. MegaFon") && !s.contains("2."), s);
        assertFalse(run("find MEGFN").contains("1. "));   // two edits
        assertTrue(run("find megafn").contains("1. MegaFon"));       // typed in lower case
        assertTrue(run("find 201").contains("1. Electricity"));      // service id
        assertTrue(run("find domru").contains("1. Dom.ru"));         // service code
        s = run("find M");                                // one letter: every service, 4 a page
        assertTrue(s.contains("4. ") && s.contains("prev disabled, next enabled"), s);
        run("nextPage");
        assertTrue(run("nextPage").contains("prev enabled, next enabled"));
        s = run("nextPage");
        // One letter gives four pages, three of four entries and a last with one, so 13 services
        // match.
        assertTrue(s.contains("1. ") && !s.contains("2. ") && s.contains("prev enabled, next disabled"), s);
        assertTrue(run("prevPage").contains("prev enabled, next enabled"));
        run("find MTS");
        // Choosing a found service opens its form; back then lands on the main payment menu, not
        // the search screen.
        assertTrue(run("press 1").contains("== INPUT FORM 101 MTS"));
        assertTrue(run("back").contains("== MENU payment/main"));
        run("search");
        assertTrue(run("back").contains("== MENU payment/main"));
    }

    @Test
    void payFromWalletWithSumFromFormThenTemplate() {
        paymentMenu(PLAIN, "1111");
        long before = balance();
        run("payment");
        run("press 1");
        assertTrue(run("press 1").contains("== INPUT FORM 101 MTS"));
        String s = run("pay id1=9161234567 sum=100");
        // Paying asks for the source of money; option 3 opens a nested group.
        assertTrue(s.contains("keeper/selector/cashsource") && s.contains("1. From the wallet") && s.contains("3. Other ways"), s);
        s = run("next cashsource=3");                     // nested group: only KEEPER and TERMINAL enabled
        assertTrue(s.contains("1. Bank card (disabled)") && s.contains("2. Cash, then the wallet") && !s.contains("wallet (disabled)"), s);
        // The disabled bank card cannot be chosen; the kiosk reports no item.
        assertTrue(run("next cashsource=1").contains("== NO ITEM 1"));
        assertTrue(run("prev").contains("1. From the wallet"));
        assertTrue(run("prev").contains("== INPUT FORM 101 MTS"));
        run("pay id1=9161234567 sum=100");
        assertTrue(run("next cashsource=1").contains("== SCREEN keeper/success/payment"));   // KEEPER with the form's sum pays at once
        s = run("details");
        // MTS's profile uses payment sources: the wallet's step is 5.00 fixed
        assertTrue(s.contains("Account: 9161234567") && s.contains("Sum: 100.00") && s.contains("Commission: 5.00")
                && s.contains("Total: 105.00"), s);
        run("back");
        assertTrue(run("createTemplate").contains("(forms/tplname)"));
        s = run("next tpl.name=Pay test");
        // The template list may print after the step returns, so the kiosk waits up to 10 seconds
        // for it.
        s = s.contains("title=Pay test") ? s : kiosk.waitFor("title=Pay test", 10_000);
        assertTrue(s.contains("{service=MTS, sum=100.00, title=Pay test}"), s);
        // 10500 cents is the 100.00 sum plus the 5.00 commission.
        assertEquals(before - 10500, balance());
    }

    @Test
    void payWithCashThenFromWallet() {
        paymentMenu(PLAIN, "1111");
        long before = balance();
        run("payment");
        run("press 2");
        assertTrue(run("press 1").contains("== INPUT FORM 201 Electricity"));
        // No sum is given in the form, so the payment takes its total from the cash inserted.
        run("pay id1=12345");
        run("next cashsource=3");
        // Option 2 of the nested group opens cash acceptance for the client's wallet.
        assertTrue(run("next cashsource=2").contains("== CASH wallet " + PLAIN));
        run("insert 150");
        run("insert 50");
        assertTrue(run("done").contains("== SCREEN keeper/success/payment"));
        String s = run("details");
        // 1% of 190.00 is 1.90, held up to the service's min profile: 10.00
        assertTrue(s.contains("Sum: 190.00") && s.contains("Commission: 10.00") && s.contains("Total: 200.00"), s);
        run("back");
        // Two backs from the success screen lead to the service menu.
        assertTrue(run("back").contains("== MENU payment/service"));
        assertEquals(before, balance());                  // 200.00 in, 200.00 paid
    }

    @Test
    void notEnoughMoneyShowsServerMessage() {
        paymentMenu(NO_SECRET, "3333");
        long before = balance();
        run("payment");
        run("press 1");
        run("press 3");
        run("pay id1=9263334455");
        // With no sum in the form, choosing the wallet asks for the sum on a separate form.
        assertTrue(run("next cashsource=1").contains("(forms/cashsource/keeper)"));
        String s = run("next cs.sum=300");
        assertTrue(s.contains("== DIALOG login/fail") && s.contains("Not enough money"), s);
        assertTrue(run("ok").contains("== MENU payment/service"));
        // The refused payment leaves the balance where it was.
        assertEquals(before, balance());
    }

    @Test
    void commissionFilteredByPaymentSourceAndHeldBetweenMinAndMax() {
        paymentMenu(PLAIN, "1111");
        // Commission infos with ids 3, 2, 4 and 5 come from the references loaded for the session.
        CommissionHolder h = ReferencesHelper.getInstance().getCommissionHolder();
        CommissionInfo bySource = h.getCommissionInfo((short) 3);
        CommissionInfo percent = h.getCommissionInfo((short) 2);
        CommissionInfo min = h.getCommissionInfo((short) 4);
        CommissionInfo max = h.getCommissionInfo((short) 5);
        assertEquals(200, commission(10000, bySource, null, null, 1));   // cash: 2%
        assertEquals(500, commission(10000, bySource, null, null, 2));   // wallet: 5.00
        assertEquals(100, commission(10000, percent, null, null, 2));    // no payment sources: the default steps, 1%
        assertEquals(1000, commission(10000, percent, min, max, 2));     // 1.00 held up to 10.00
        assertEquals(3000, commission(600000, percent, min, max, 2));    // 0.5% from 1000.00, between the holds
        assertEquals(5000, commission(1200000, percent, min, max, 2));   // 60.00 held down to 50.00
        // From an income of 20000 the 1% rule with holds takes 1000, the minimum, and 19000 goes
        // out, so out plus commission equals the income.
        DTOSum in = new DTOSum();
        in.setIncome(20000);
        SumResult r = Global.getInstance().calcCommission(in, percent, min, max, (short) 2);
        assertEquals(19000, r.getOut());
        assertEquals(1000, r.getCommission());
    }

    /**
     * Computes the commission on an outcome for the given source, checking that the outcome passes
     * through unchanged.
     */
    private static int commission(int out, CommissionInfo ci, CommissionInfo min, CommissionInfo max, int source) {
        DTOSum sum = new DTOSum();
        sum.setOutcome(out);
        SumResult r = Global.getInstance().calcCommission(sum, ci, min, max, (short) source);
        assertEquals(out, r.getOut());
        return r.getCommission();
    }
}
