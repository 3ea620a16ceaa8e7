package plfx.screen.input.keeper.menu;

import java.util.List;

import plfx.screen.menu.button.MenuButtonInit;

/**
 * поставщик страниц
 */
public interface MenuPagesProvider {
    /**
     * получить страницы
     * @param pageSize размер страницы
     * @return список страниц в виде списка менюкнопок
     */
    List<List<MenuButtonInit>> getPages(int pageSize);
}
