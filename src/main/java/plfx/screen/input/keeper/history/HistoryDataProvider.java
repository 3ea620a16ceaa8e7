/*
 * Supplies history operations to the lazy pager and keeps the set it was given, so getLastId can
 * read the first element's operation id; with the descending-id sets passed by the modules here,
 * that is the highest id.
 */
package plfx.screen.input.keeper.history;

import java.util.Set;

import plfx.screen.input.keeper.LazyDataProvider;

import ru.softlogic.keeper.api.model.DTOVHistory;

/**
 * Поставщик данных для списка истории операций.
 */
public class HistoryDataProvider extends LazyDataProvider{
    Set<DTOVHistory> operations;

    public HistoryDataProvider(Set data, short portion, boolean refreshHead, ProxyDataProvider proxy) {
        super(data, portion, refreshHead, proxy);
        operations = data;
    }

    @Override
    protected Long getLastId() {
        DTOVHistory next = operations.iterator().next();
        if(next!=null) return next.getOperation().getId();
        return null;
    }   
}
