/*
 * Keeper module for taking a receipt. receipt looks up the chosen cash source and, only for code
 * "TERMINAL", passes the service and the logged-in client's login to receiptKeeper together with a
 * local payment listener. When a payment is reported, the listener shows a cached success screen
 * whose back action calls onLogin(null) on the home module and opens the receipt menu. Any other
 * cash source shows a not-implemented dialog that returns to the receipt menu. A timeout exits the
 * keeper module.
 */
package plfx.screen.input.keeper.receipt;

import java.util.Map;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.CashSourceHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;

import ru.slkf.atm.AtmAPI;
import ru.slkf.atm.AtmPaymentListener;
import ru.softlogic.keeper.db.model.CashSource;
import ru.softlogic.keeper.db.model.CashSourceMenu;

public class ReceiptModule extends KeeperDefaultModule {

    private final CashSourceHolder csHolder;

    public ReceiptModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        csHolder = ReferencesHelper.getInstance().getCashSourceHolder();
    }

    @Override
    public void onStart(boolean timeout) {
        resetData();
    }

    /**
     * Empty, so start, finish and back reset nothing in this class.
     */
    private void resetData() {
    }

    @Override
    public void onFinish() {
        resetData();
    }

    private void exit() {
        Global.getInstance().getKeeperModule().exit();
    }

    @Override
    public void onTimeOut() {
        exit();
    }

    private void back() {
        resetData();
        Global.getInstance().getKeeperModule().getMenuReceiptModule().menu();
    }

    public void receipt(Short serviceId, CashSourceMenu csm) {
        // Uses the holder's entry for the menu item's cash source id rather than the object
        // attached to the menu entry.
        CashSource selectedCashSource = csHolder.getItem(csm.getCashSource().getId());
        log.debug("Selected:" + selectedCashSource);
        // Exact, case-sensitive comparison; any other code takes the not-implemented branch.
        if (selectedCashSource.getCode().equals("TERMINAL")) {
            String login = Global.getInstance().getClientDescription().getClient().getLogin();
            modulelistener.receiptKeeper(serviceId, login, null, new LocalAtmPaymentListener(modulelistener, log));
        } else {
            modulelistener.showDialog("system/notimplemented", (i) -> {
                back();
            });
        }
    }

    private void successPayment() {
        // Cached under "successPayment" after the first payment, so later payments reuse the same
        // screen and listener; with no description factory an empty ScreenDescription is used.
        showOrCreate(
                "successPayment",
                () -> {
                    return modulelistener.getScreen("keeper/success/receipt");
                },
                null,
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        // Only "back" is handled; other non-standard actions from the success
                        // screen do nothing.
                        switch (action) {
                            case "back":
                                Global.getInstance().getKeeperModule().getHomeModule().onLogin(null);
                                Global.getInstance().getKeeperModule().getMenuReceiptModule().menu();
                                break;
                        }
                    }
                });
    }

    /**
     * Non-static inner class, so back() and successPayment() act on the enclosing ReceiptModule.
     */
    class LocalAtmPaymentListener extends KeeperScreenListener implements AtmPaymentListener {

        public LocalAtmPaymentListener(AtmAPI modulelistener, Logger log) {
            super(modulelistener, log);
        }

        @Override
        public void onBack() {
            log.debug("onBack()");
            back();
        }

        @Override
        public void onExit() {
            log.debug("onExit()");
            onDefaultExit(null);
        }

        /**
         * sumIncome is only logged; the success screen is shown for any amount, including zero.
         */
        @Override
        public void onPay(int sumIncome) {
            log.debug("onPay():" + sumIncome);
            successPayment();
        }

        /**
         * Routes through the base dispatcher with an empty callback, so standard names reach the
         * home or setup modules and the rest are only logged below.
         */
        @Override
        public void onAction(String action) {
            onAction(action, null, () -> {
            });
        }

        @Override
        protected void onAction(String action, Map<String, Object> data) {
            log.debug("onAction():" + action);
        }
    }

}
