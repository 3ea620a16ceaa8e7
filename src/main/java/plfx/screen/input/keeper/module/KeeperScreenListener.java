/*
 * Base screen listener that routes screen actions to keeper modules held by the Global singleton
 * and forwards field and page events to AtmAPI. The three-argument onAction logs the data, sends
 * the six standard action names to overridable onDefault handlers, passes all other names to the
 * abstract onAction(action, data), and then runs the callback. showPopup finds a screen by the
 * description's type and shows it with the given listener, reporting failures through GuiNotifier
 * instead of throwing.
 */
package plfx.screen.input.keeper.module;

import java.util.Map;

import org.apache.log4j.Logger;

import plfx.GuiNotifier;
import plfx.screen.CommonScreen;
import plfx.screen.ScreenCreateException;
import plfx.screen.ScreenInit;
import plfx.screen.ScreenListener;
import plfx.screen.input.keeper.Global;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.field.InitException;
import ru.softlogic.input.model.screen.description.ScreenDescription;

public abstract class KeeperScreenListener implements ScreenListener {

    final AtmAPI modulelistener;
    final Logger log;

    public KeeperScreenListener(AtmAPI modulelistener, Logger log) {
        this.modulelistener = modulelistener;
        this.log = log;
    }

    /**
     * Receives every action name other than payment, transfer, receipt, home, setup and exit, with
     * the data map as given, possibly null.
     */
    protected abstract void onAction(String action, Map<String, Object> data);

    /**
     * None of the six default handlers uses its data argument; a subclass can override one to use
     * it.
     */
    protected void onDefaultPayment(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().getHomeModule().payment();
    }

    protected void onDefaultTransfer(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().getHomeModule().transfer();
    }

    protected void onDefaultReceipt(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().getHomeModule().receipt();
    }

    protected void onDefaultHome(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().getHomeModule().home();
    }

    protected void onDefaultSetup(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().getSetupModule().start();
    }

    protected void onDefaultExit(Map<String, Object> data) {
        Global.getInstance().getKeeperModule().logout(true);
    }

    @Override
    public void onAction(String action, Map<String, Object> data, Runnable r) {
        log.debug("------------------------------------------------------");
        log.debug("onAction: " + action + ", Data:");
        if (data != null) {
            data.entrySet().stream().forEach(p -> {
                log.debug("    " + p.getKey() + ":" + p.getValue());
            });
        } else {
            log.debug("    null");
        }
        // A switch on a null String throws NullPointerException, so a null action stops before r
        // runs.
        switch (action) {
            case "payment":
                onDefaultPayment(data);
                break;
            case "transfer":
                onDefaultTransfer(data);
                break;
            case "receipt":
                onDefaultReceipt(data);
                break;
            case "home":
                onDefaultHome(data);
                break;
            case "setup":
                onDefaultSetup(data);
                break;
            case "exit":
                onDefaultExit(data);
                break;
            default:
                onAction(action, data);
                break;
        }
        // Runs after whichever handler was chosen has returned.
        r.run();
    }

    @Override
    public void onSelectLang(String string) {
        log.debug("onSelectLang:" + string);
    }

    @Override
    public void onNextLang() {
        log.debug("onNextLang:");
    }

    @Override
    public void onSelectField(int i) {
        log.debug("onSelectField:" + i);
        modulelistener.setActiveField(i);
    }

    @Override
    public void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener) {
        log.info("showPopup: " + sd.getType());
        try {
            // A null screen for the type is reported rather than thrown, e.g. type "x" gives
            // "Can't get screen for type: x".
            CommonScreen cs = modulelistener.getScreen(sd.getType());
            if (cs != null) {
                cs.init(sd, si);
                modulelistener.showCustomScreen(cs, listener, 45);
            } else {
                GuiNotifier.notifyError("Can't get screen for type: " + sd.getType());
            }
        } catch (ScreenCreateException | InitException ex) {
            GuiNotifier.notifyError(ex);
        }
    }

    @Override
    public void setFieldPage(int index, int pageSize) {
        log.debug("setFieldPage:" + index + ", pageSize:" + pageSize);
        modulelistener.setFieldPage(index, pageSize);
    }

    @Override
    public void notifyUpdate() {
        modulelistener.notifyUpdate();
    }

}
