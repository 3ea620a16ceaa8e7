// Stand-in for the kiosk's ScreenListener (plfx.screen): what a screen reports to the module.
package plfx.screen;

import java.util.Map;

import ru.softlogic.input.model.screen.description.ScreenDescription;

public interface ScreenListener {

    void onAction(String action, Map<String, Object> data, Runnable done);

    void onSelectLang(String lang);

    void onNextLang();

    void onSelectField(int index);

    void showPopup(ScreenDescription sd, ScreenInit si, ScreenListener listener);

    void setFieldPage(int index, int pageSize);

    void notifyUpdate();
}
