/*
 * Runnable that loads references from local storage on its first successful attempt and from the
 * server on each run, publishing readiness on the JavaFX thread once services are known.
 */
package plfx.screen.input.keeper;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.utils.ReferencesHelper;

/**
 * Загрузка справочников: один раз из локального хранилища, затем с сервера.
 */
public class ReferenceUpdater implements Runnable {

    private final Logger log = Logger.getLogger("keeper");
    private final BooleanProperty ready = new SimpleBooleanProperty(false);
    /**
     * Set only after loadLocal returns, so a failed local load is tried again on the next run and
     * that run skips the download.
     */
    private boolean localLoaded;

    @Override
    public synchronized void run() {
        ReferencesHelper helper = ReferencesHelper.getInstance();
        try {
            if (!localLoaded) {
                helper.loadLocal();
                localLoaded = true;
            }
            Global.getInstance().downloadReference();
        } catch (Exception ex) {
            log.error("Reference update error: " + ex.getMessage(), ex);
        }
        // Readiness depends only on services being present, so it can turn true even when the
        // download above failed.
        if (helper.getReferences().getServices() != null) {
            Platform.runLater(() -> ready.set(true));
        }
    }

    public boolean isReady() {
        return ready.get();
    }

    public BooleanProperty getReadyProperty() {
        return ready;
    }
}
