// Stand-in for the kiosk's AtmAPI (ru.slkf.atm): what the kiosk offers a plug-in module; the console kiosk implements it.
package ru.slkf.atm;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import plfx.screen.CommonScreen;
import plfx.screen.ScreenCreateException;
import plfx.screen.ScreenInit;
import plfx.screen.ScreenListener;
import plfx.screen.TemplateCreateException;
import plfx.screen.menu.MenuTemplate;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.screen.description.ScreenDescription;

public interface AtmAPI {

    CommonScreen getScreen(String name) throws ScreenCreateException;

    ScreenDescription getScreenDescription(String name);

    MenuTemplate getMenuTemplate(String name) throws TemplateCreateException;

    ScreenInit getScreenInit();

    void preFillScreenDescription(ScreenDescription sd);

    void setSessionScreenDescription(ScreenDescription sd);

    void showScreen(CommonScreen screen);

    void showCustomScreen(CommonScreen screen, ScreenListener listener, int timeout);

    void showMenuTemplate(MenuTemplate template);

    void setMenuTitles(Map<String, Map<String, String>> titles);

    void showDialog(String name, Consumer<Integer> result);

    void addDataItem(String key, Object value);

    void removeDataItem(String key);

    void setActiveField(int index);

    void setFieldPage(int index, int pageSize);

    void notifyUpdate();

    Locale getLocale();

    PointInfo getPointInfo();

    <T> void execute(Callable<T> task, Consumer<T> ok, Consumer<Exception> fail);

    void startPaymentSession(Short serviceId, Map<String, InputElement> fields, AtmInputListener listener, boolean confirm);

    void restoreInputModule(AtmInputListener listener);

    void endPaymentSession();

    void receiptKeeper(Short serviceId, String login, Integer sum, AtmPaymentListener listener);

    void exitModule();
}
