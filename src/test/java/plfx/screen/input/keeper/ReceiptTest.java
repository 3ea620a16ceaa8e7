/*
 * Checks the wallet top-up menu, a cash receipt and the processing points listed on that menu, for
 * the plain client signed in before each test.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Wallet top-up with cash, the processing points on the receipt menu. */
class ReceiptTest extends KioskTest {

    @BeforeEach
    void signIn() {
        run("start");
        assertTrue(login(PLAIN, "1111").contains("== SCREEN keeper/home"));
    }

    @Test
    void topUpWithTwoBillsGrowsTheBalance() {
        String menu = run("receipt");
        assertTrue(menu.contains("== MENU receipt/main") && menu.contains("1. Cash\n") && menu.contains("2. Bank card (disabled)"), menu);
        // Pressing the disabled bank card entry yields no button instead of a payment.
        assertTrue(run("press 2").contains("== NO BUTTON 2"));
        String group = run("press 3");
        assertTrue(group.contains("== MENU receipt/group") && group.contains("1. Card transfer (disabled)"), group);
        assertTrue(run("back").contains("== MENU receipt/main"));
        // Cash opens acceptance for service 900 with the client's phone as the account.
        assertTrue(run("press 1").contains("== CASH service 900 " + PLAIN));
        run("insert 100");
        run("insert 50");
        assertTrue(run("done").contains("== SCREEN keeper/success/receipt"));
        assertTrue(run("back").contains("== MENU receipt/main"));
        String home = run("back");
        // With a fresh server per class the total starts at 4800.00 as on home, so 150.00 inserted
        // gives 4950.00.
        assertTrue(home.contains("== SCREEN keeper/home") && home.contains("total=4950.00}"), home);
    }

    @Test
    void receiptMenuShowsThePoints() {
        String menu = run("receipt");
        // The menu prints the terminal id, a map descriptor and a numbered list of points.
        assertTrue(menu.contains("terminalId = 1") && menu.contains("mapDescriptor = Moscow centre"), menu);
        assertTrue(menu.contains("pointsList:") && menu.contains("name=Kiosk Tverskaya}") && menu.contains("3. {address=Saint Petersburg"), menu);
    }
}
