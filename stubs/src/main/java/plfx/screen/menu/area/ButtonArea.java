// Stand-in for the kiosk's ButtonArea (plfx.screen.menu.area): a block of menu buttons of fixed capacity.
package plfx.screen.menu.area;

import java.util.ArrayList;
import java.util.List;

import plfx.screen.menu.button.MenuButtonInit;

public class ButtonArea {

    private final int capacity;
    private final List<MenuButtonInit> buttons = new ArrayList<>();

    public ButtonArea(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public void fill(List<MenuButtonInit> list) {
        buttons.clear();
        buttons.addAll(list.subList(0, Math.min(list.size(), capacity)));
    }

    public List<MenuButtonInit> getButtons() {
        return buttons;
    }
}
