// Stand-in for the kiosk's MenuTemplate (plfx.screen.menu): a menu with button areas and prev/next; the console kiosk implements it.
package plfx.screen.menu;

import plfx.element.SButton;
import plfx.screen.ScreenInit;
import plfx.screen.menu.area.ButtonArea;
import ru.softlogic.input.model.field.InitException;
import ru.softlogic.input.model.screen.description.ScreenDescription;

public interface MenuTemplate {

    ButtonArea getGroupArea();

    ButtonArea getMixedArea();

    SButton getPrevButton();

    SButton getNextButton();

    void initAreas();

    void setListener(MenuTemplateListener listener);

    void init(ScreenDescription sd, ScreenInit si) throws InitException;
}
