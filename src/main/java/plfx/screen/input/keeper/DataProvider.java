package plfx.screen.input.keeper;

import java.util.List;

/**
 * Поставщик данных для постраничных списков.
 */
public interface DataProvider {

    /**
     * @param page номер страницы, с 0
     * @param pageSize размер страницы
     * @return элементы страницы или null, если страница пуста
     */
    List getData(int page, short pageSize);
}
