/*
 * Adapts menu callbacks to keeper action routing. Search, help, back and exit become action names
 * passed to the one-argument onAction, which sends the six standard names to the default handlers
 * and every other name to the subclass's onAction(action, null). Payment state, check copy and
 * offer do nothing. Unlike the inherited three-argument onAction, this path runs no completion
 * callback and logs no data.
 */
package plfx.screen.input.keeper.module;

import org.apache.log4j.Logger;

import plfx.screen.menu.MenuTemplateListener;

import ru.slkf.atm.AtmAPI;

public abstract class KeeperMenuListener extends KeeperScreenListener implements MenuTemplateListener {

    public KeeperMenuListener(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
    }

    @Override
    public void onSearchService() {
        onAction("searchProvider");
    }

    @Override
    public void onPaymentState() {
    }

    @Override
    public void onCheckCopy() {
    }

    @Override
    public void onOffer(String string) {
    }

    @Override
    public void onHelp() {
        onAction("help");
    }

    @Override
    public void onBack() {
        onAction("back");
    }

    @Override
    public void onExit() {
        onAction("exit");
    }

    /**
     * "back", "help" and "searchProvider" fall to the default branch, so the subclass must handle
     * them; "exit" reaches onDefaultExit, which logs out.
     */
    @Override
    public void onAction(String action) {
        log.debug("onAction: " + action);
        switch (action) {
            case "payment":
                onDefaultPayment(null);
                break;
            case "transfer":
                onDefaultTransfer(null);
                break;
            case "receipt":
                onDefaultReceipt(null);
                break;
            case "home":
                onDefaultHome(null);
                break;
            case "setup":
                onDefaultSetup(null);
                break;
            case "exit":
                onDefaultExit(null);
                break;
            default:
                onAction(action, null);
                break;
        }
    }

}
