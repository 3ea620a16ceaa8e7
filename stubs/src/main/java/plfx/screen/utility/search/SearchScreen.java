// Stand-in for the kiosk's SearchScreen (plfx.screen.utility.search): a screen of result buttons; the console kiosk implements it.
package plfx.screen.utility.search;

import java.util.List;

import plfx.screen.CommonScreen;
import plfx.screen.menu.button.MenuButtonInit;

public interface SearchScreen extends CommonScreen {

    int getButtonCount();

    void setListener(SearchListener listener);

    void update(List<MenuButtonInit> buttons, boolean firstPage, boolean lastPage);
}
