/*
 * Drives the home and history screens through the console kiosk as the plain client, who is signed
 * in before each test. Row counts in the printouts check the date filter, the history pages of ten
 * and the repeat-payment shortcut. Steps that leave the session, such as start, are followed by a
 * new login.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Home and history of the plain client (15 operations: 9 last month, 6 this month). */
class HomeHistoryTest extends KioskTest {

    private String home;

    @BeforeEach
    void signIn() {
        run("start");
        home = login(PLAIN, "1111");
        assertTrue(home.contains("== SCREEN keeper/home"), home);
    }

    @Test
    void homeShowsAccountsAndThisMonthAndOpensTheRest() {
        assertTrue(home.contains("{list=[{balance=4800.00, number=, title=Wallet}], total=4800.00}"), home);
        assertTrue(home.contains("1. {date=") && home.contains("state=true, sum=300.00, title=MTS}"), home);
        assertTrue(home.contains("2. {date=") && home.contains("state=false, sum=250.00, title=Beeline}"), home);
        // By default home lists only this month's six operations.
        assertTrue(home.contains("    6. ") && !home.contains("    7. "), home);
        for (String action : new String[] {"transfer", "accounts", "notifies", "paymentStats"}) {
            // Each of these actions opens the not-implemented dialog, which ok closes before the
            // next one.
            assertTrue(run(action).contains("== DIALOG system/notimplemented"), action);
            run("ok");
        }
        // Repeating the first row opens its service form with the account filled in; start then
        // returns to the login screen, so a new login comes before each menu.
        String form = run("repeatPayment object=1");
        assertTrue(form.contains("== INPUT FORM 101 MTS") && form.contains("id1 = 9001112233"), form);
        assertTrue(run("start").contains("keeper/auth/login"));
        login(PLAIN, "1111");
        assertTrue(run("payment").contains("== MENU payment/main"));
        run("start");
        login(PLAIN, "1111");
        assertTrue(run("receipt").contains("== MENU receipt/main"));
    }

    @Test
    void dateRangeReloadsHome() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // The first day of last month; with it as dateFrom all fifteen operations fall in range,
        // but the list stops at ten rows.
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        assertTrue(run("dateFrom").contains("== POPUP dateFrom"));
        home = run("set " + first.format(f));
        assertTrue(home.contains("dateFrom = " + first.format(f)) && home.contains("    10. ") && !home.contains("    11. "), home);
        run("dateTo");
        // The last day of last month, e.g. 1 March plus a month minus a day is 31 March, leaves
        // the nine operations of last month, and Tele2 is asserted absent.
        home = run("set " + first.plusMonths(1).minusDays(1).format(f));
        assertTrue(home.contains("== SCREEN keeper/home") && home.contains("    9. ") && !home.contains("    10. "), home);
        assertTrue(home.contains("1. {date=") && home.contains("state=true, sum=300.00, title=MTS}"), home);
        assertFalse(home.contains("title=Tele2"), home);
    }

    @Test
    void historyPagesRepeatsAndGoesBack() {
        String page = run("history");
        assertTrue(page.contains("== SCREEN keeper/history") && page.contains("    10. ") && !page.contains("    11. "), page);
        page = run("nextPage");
        // The second page holds the remaining five of fifteen, including Water.
        assertTrue(page.contains("1. {date=") && page.contains("title=Water}") && !page.contains("    6. "), page);
        String form = run("repeatPayment object=1");
        assertTrue(form.contains("== INPUT FORM") && form.contains("Water"), form);
        run("start");
        login(PLAIN, "1111");
        run("history");
        assertTrue(run("back").contains("== SCREEN keeper/home"));
    }

    @Test
    void pagingStopsAtBothEnds() {
        String page = run("history");
        assertTrue(page.contains("nextDisable = false") && page.contains("prevDisable = true"), page);
        assertFalse(run("prevPage").contains("== SCREEN"));   // nothing before the first page
        page = run("nextPage");
        assertTrue(page.contains("nextDisable = true") && page.contains("prevDisable = false") && page.contains("    5. "), page);
        page = run("nextPage");
        // A further nextPage on the last page keeps the same five rows.
        assertTrue(page.contains("nextDisable = true") && page.contains("title=Water}") && !page.contains("    6. "), page);
        page = run("prevPage");
        assertTrue(page.contains("prevDisable = true") && page.contains("    10. "), page);
    }
}
