/*
 * Serves fixed-size pages from a shared ordered set that is filled on demand from a proxy in
 * portions of its own size. getData may first pull items newer than getLastId, then fetches server
 * pages until the page is covered or the server runs out, and cuts the page from the set's
 * iteration order; clear restarts loading.
 */
package plfx.screen.input.keeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Поставщик данных, который догружает страницы с сервера в отсортированный набор.
 */
public abstract class LazyDataProvider implements DataProvider {

    public interface ProxyDataProvider {

        List getDataAfter(Long lastId, short pageSize);

        List getData(int page, short pageSize);
    }

    private final Set data;
    private final short portion;
    private final boolean refreshHead;
    private final ProxyDataProvider proxy;
    private int loadedPages;
    /**
     * Set once the server returns nothing or a short portion; no more server pages are fetched
     * until clear.
     */
    private boolean complete;

    public LazyDataProvider(Set data, short portion, boolean refreshHead, ProxyDataProvider proxy) {
        this.data = data;
        this.portion = portion;
        this.refreshHead = refreshHead;
        this.proxy = proxy;
    }

    protected abstract Long getLastId();

    public void clear() {
        data.clear();
        loadedPages = 0;
        complete = false;
    }

    @Override
    public List getData(int page, short pageSize) {
        int p = page < 0 ? 0 : page;
        if (refreshHead && !data.isEmpty()) {
            List head = proxy.getDataAfter(getLastId(), portion);
            if (head != null) {
                data.addAll(head);
            }
        }
        // Example: page 1 of size 3 with portion 4 needs 6 items, so two server pages bring the
        // set to 8; ask is 3 and can is min(8 - 3, 3) = 3.
        int need = (p + 1) * pageSize;
        while (!complete && data.size() < need) {
            List next = proxy.getData(loadedPages, portion);
            if (next == null || next.isEmpty()) {
                complete = true;
            } else {
                data.addAll(next);
                loadedPages++;
                complete = next.size() < portion;
            }
        }
        int ask = p * pageSize;
        int can = Math.min(data.size() - ask, pageSize);
        List res = null;
        if (can > 0) {
            res = new ArrayList<>();
            Object[] ar = data.toArray();
            for (int i = 0; i < can; i++) {
                res.add(ar[ask + i]);
            }
        }
        return res;
    }
}
