/*
 * Callbacks by which the menu selector reports back, exit, other actions and chosen service items.
 */
package plfx.screen.input.keeper.menu;

import ru.softlogic.keeper.db.model.MenuItem;

public interface MenuSelectListener {

    public void onBack();

    public void onExit();

    public void onAction(String action);

    public void onSelect(MenuItem item);

}
