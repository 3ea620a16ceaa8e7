/*
 * Checks LazyDataProvider against an in-memory server list, recording each proxy call to prove
 * which pages are fetched and when the set alone serves a page. The portion is 4 while pages are 2
 * or 3 long, so fetch and page boundaries differ.
 */
package plfx.screen.input.keeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class LazyDataProviderTest {

    /** Server side: ids 1..count, newest (highest) first. */
    private final List<Long> server = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /**
     * Reverse order keeps the highest id first, so getLastId returns the newest id held.
     */
    private final TreeSet<Long> set = new TreeSet<>(Collections.reverseOrder());

    private LazyDataProvider provider(boolean refreshHead) {
        return new LazyDataProvider(set, (short) 4, refreshHead, new LazyDataProvider.ProxyDataProvider() {
            @Override
            public List getDataAfter(Long lastId, short pageSize) {
                calls.add("after " + lastId);
                List<Long> res = new ArrayList<>();
                // Ids newer than lastId, newest first, at most pageSize of them.
                server.stream().filter(id -> id > lastId).limit(pageSize).forEach(res::add);
                return res;
            }

            @Override
            public List getData(int page, short pageSize) {
                calls.add("page " + page);
                int from = page * pageSize;
                // Past the end null is returned, which the provider takes as the end of the server
                // data.
                return from >= server.size() ? null : new ArrayList<>(server.subList(from, Math.min(server.size(), from + pageSize)));
            }
        }) {
            @Override
            protected Long getLastId() {
                return set.first();
            }
        };
    }

    private void serverHas(long count) {
        server.clear();
        for (long id = count; id >= 1; id--) {
            server.add(id);
        }
    }

    @Test
    void pagesComeFromTheSetAndMissingServerPagesAreFetched() {
        serverHas(10);
        LazyDataProvider p = provider(false);
        // Needs 3 items; one server page brings ids 10 to 7.
        assertEquals(List.of(10L, 9L, 8L), p.getData(0, (short) 3));
        assertEquals(List.of("page 0"), calls);
        assertEquals(List.of(7L, 6L, 5L), p.getData(1, (short) 3));
        assertEquals(List.of("page 0", "page 1"), calls);
        // Page 2 needs 9 items; server page 2 returns only ids 2 and 1, fewer than 4, so complete
        // is set.
        assertEquals(List.of(4L, 3L, 2L), p.getData(2, (short) 3));
        // ask is 9, and min(10 - 9, 3) = 1 item is left.
        assertEquals(List.of(1L), p.getData(3, (short) 3));
        // ask 12 exceeds the 10 held, so there are no items and null comes back.
        assertNull(p.getData(4, (short) 3));
        int asked = calls.size();
        assertEquals(List.of(10L, 9L, 8L), p.getData(0, (short) 3));
        assertEquals(asked, calls.size(), "served from the set once the server ran out");
        p.clear();
        assertEquals(List.of(10L, 9L, 8L), p.getData(0, (short) 3));
        assertEquals("page 0", calls.get(calls.size() - 1));
    }

    @Test
    void refreshHeadAddsNewerItemsFirst() {
        serverHas(5);
        LazyDataProvider p = provider(true);
        assertEquals(List.of(5L, 4L), p.getData(0, (short) 2));
        assertEquals(List.of("page 0"), calls, "no head refresh while the set is empty");
        serverHas(7);
        // The head refresh adds 7 and 6 to the four ids already held; six items cover the page, so
        // no server page is fetched.
        assertEquals(List.of(7L, 6L), p.getData(0, (short) 2));
        assertEquals("after 5", calls.get(1));
    }
}
