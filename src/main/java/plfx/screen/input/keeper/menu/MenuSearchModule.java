/*
 * Builds a flat list of every menu item that has a service, found anywhere under the PAYMENT menu
 * root, and then shows a search screen over that list. Each query refills a sorted set that is
 * shared with a SearchDataProvider. list() takes one page of that set from the provider, turns
 * each item into a button and sends the buttons to the screen with first-page and last-page flags.
 * Pressing a button passes its item to the payment module. Back or timeout clears all state and
 * returns to the home payment menu.
 */
package plfx.screen.input.keeper.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import plfx.screen.CommonScreen;
import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.MenuItemsHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.ServicesHolder;
import plfx.screen.menu.button.ActionListener;
import plfx.screen.menu.button.MenuButtonInit;
import plfx.screen.utility.search.SearchListener;
import plfx.screen.utility.search.SearchScreen;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.Service;

public class MenuSearchModule extends KeeperDefaultModule {

    private SearchScreen searchScreen;
    /**
     * Sorted by name, with ties broken by service id, so two items with the same name and the same
     * service id count as one entry and only one of them is kept.
     */
    private final Set<MenuItem> operationsStorage;
    private List<MenuItem> operations;
    /**
     * The provider keeps this same set instance, so clearing and refilling operationsStorage
     * changes what the provider pages over.
     */
    private final SearchDataProvider dataProvider;
    /**
     * Set from the screen's button count when the screen is created. search divides by it, and
     * list falls back to 15 when it is not positive.
     */
    private short pageSize;
    private int page;
    /**
     * Zero-based index of the last page of the current result, compared in list to flag the last
     * page.
     */
    private int maxPage;
    private final MenuItemsHolder miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
    private final ServicesHolder sHolder = ReferencesHelper.getInstance().getServicesHolder();
    private MenuItem rootPayment;
    /**
     * Filled in onStart and scanned by every search; only leaf items that have a service are
     * stored here.
     */
    private final List<MenuItem> allItems;

    public MenuSearchModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        // Uses name equality first, so items with equal names are then ordered by their service
        // id.
        this.operationsStorage = new TreeSet<>((MenuItem o1, MenuItem o2) -> o1.getName().equals(o2.getName())
                ? o1.getService().getId().compareTo(o2.getService().getId()) : o1.getName().compareTo(o2.getName()));
        this.dataProvider = new SearchDataProvider(operationsStorage);
        this.allItems = new ArrayList<>();
    }

    /**
     * Walks the tree depth-first in menu order. An item with a service is a leaf and is appended;
     * any other item is treated as a group and its children are visited. A group with a null child
     * list is skipped.
     */
    private void loadChilds(List<MenuItem> childs, List<MenuItem> all) {
        for (int i = 0; i < childs.size(); i++) {
            MenuItem it = childs.get(i);
            if (it.getService() != null) {
                all.add(it);
            } else {
                List<MenuItem> ch = miHolder.getChilds(it.getId());
                if (ch != null) {
                    loadChilds(ch, all);
                }
            }
        }
    }

    @Override
    public void onStart(boolean timeout) {
        // Clears allItems first, because loadChilds only appends and repeated starts would
        // otherwise pile up duplicates.
        resetData();
        rootPayment = Global.getInstance().findMenuRoot("PAYMENT");
        List<MenuItem> childs = miHolder.getChilds(rootPayment.getId());
        loadChilds(childs, allItems);

        // Passes suppliers for the screen, its description and its action listener.
        showOrCreate(
                "search",
                () -> {
                    CommonScreen s = modulelistener.getScreen("keeper/search");
                    searchScreen = (SearchScreen) s;
                    // One page holds as many results as the screen has buttons.
                    pageSize = (short) searchScreen.getButtonCount();
                    // Only onRequest does any work here; exit and browsing come through the action
                    // listener below.
                    searchScreen.setListener(new SearchListener() {
                        @Override
                        public void onRequest(String string) {
                            log.debug("onRequest:'" + string + "'");
                            MenuSearchModule.this.search(string);
                        }

                        @Override
                        public void onExit() {
                        }

                        @Override
                        public void onBrowseNext() {
                        }

                        @Override
                        public void onBrowsePrev() {
                        }
                    });
                    return s;
                },
                () -> {
                    return modulelistener.getScreenDescription("forms/search");
                },
                () -> {
                    return new KeeperScreenListener(modulelistener, log) {
                        @Override
                        protected void onAction(String action, Map<String, Object> data) {
                            switch (action) {
                                // A missing "searchString" element is ignored, so the result list
                                // stays as it was.
                                case "searchInput": {
                                    InputElement ie = (InputElement) data.get("searchString");
                                    if (ie != null) {
                                        String str = ie.getValue();
                                        MenuSearchModule.this.search(str);
                                    }
                                    break;
                                }
                                case "prevPage":
                                    // A pageSize of -1 is replaced by a "pageSize" value sent with
                                    // the action, if one is present.
                                    if (pageSize == -1) {
                                        Short ps = (Short) data.get("pageSize");
                                        if (ps != null) {
                                            pageSize = ps;
                                        }
                                    }
                                    // Going back is only tried from page 1 or later, so page never
                                    // moves below 0.
                                    if (MenuSearchModule.this.page > 0) {
                                        list(MenuSearchModule.this.page, -1);
                                    }
                                    break;
                                case "nextPage":
                                    if (pageSize == -1) {
                                        Short ps = (Short) data.get("pageSize");
                                        if (ps != null) {
                                            pageSize = ps;
                                        }
                                    }
                                    // No upper bound is checked here; past the end the provider
                                    // returns null, and list then resets page and maxPage to 0.
                                    list(MenuSearchModule.this.page, 1);
                                    break;
                                case "back":
                                    exit();
                                    break;
                            }
                        }
                    };
                });
    }

    /**
     * Shared by start, finish and exit so that no result or item list carries over into the next
     * session.
     */
    private void resetData() {
        this.page = 0;
        this.maxPage = 0;
        operationsStorage.clear();
        this.operations = null;
        allItems.clear();
    }

    private void exit() {
        resetData();
        Global.getInstance().getKeeperModule().getHomeModule().payment();
    }

    @Override
    public void onFinish() {
        resetData();
    }

    @Override
    public void onTimeOut() {
        exit();
    }

    /**
     * Each name is uppercased, trimmed and stripped of spaces, then only the first min(name,
     * query) characters are compared, and fewer than 2 edits counts as a match. Example: "Mobile
     * Tel" gives "MOBILETEL"; the query "mobl" becomes "MOBL" and is compared with "MOBI",
     * distance 1, so it matches. An empty query gives min 0 and matches every item. A query that
     * equals the service id or code as text also matches.
     */
    private void search(String str) {
        int l = allItems.size();
        operationsStorage.clear();
        this.operations = null;
        log.debug("search:" + str);
        for (int i = 0; i < l; i++) {
            MenuItem it = allItems.get(i);
            Service service = sHolder.getService(it.getService().getId());
            String s1 = it.getName().toUpperCase().trim().replace(" ", "");
            String s2 = str.replace(" ", "");
            int min = Math.min(s1.length(), s2.length());
            // fuzzy prefix match on the name, or exact match on service id/code
            if (StringUtils.getLevenshteinDistance(s1.substring(0, min), s2.substring(0, min).toUpperCase()) < 2
                    || String.valueOf(service.getId()).equals(s2)
                    || String.valueOf(service.getCode()).equals(s2)) {
                operationsStorage.add(it);
            }
        }
        int t = operationsStorage.size();
        this.page = 0;
        if (t > 0) {
            // Ceiling of t / pageSize, minus one. Example: t=31 and pageSize=15 give 2 + 1 - 1 =
            // 2, so pages 0 to 2. t=30 gives 2 + 0 - 1 = 1.
            this.maxPage = t / pageSize + (((t % pageSize) > 0) ? 1 : 0) - 1;
        } else {
            this.maxPage = 0;
        }
        // p=-1 makes the provider clamp to page 0, and makes list set page to 0.
        list(-1, 0);
    }

    /**
     * p is the current page and shift is -1, 0 or 1. The requested page is p + shift.
     */
    private void list(int p, int shift) {
        List ops = dataProvider.getData(p + shift, ((pageSize > 0) ? pageSize : (short) 15));
        if (ops != null) {
            if (p >= 0) {
                this.page = p + shift;
            } else {
                this.page = 0;
            }
        } else {
            this.page = 0;
            this.maxPage = 0;
        }
        this.operations = ops;
        List<MenuButtonInit> pays = new ArrayList<>();
        if (operations != null) {
            // Titles are keyed "mixed" plus the button's index, and each holds the button text
            // under the current locale's language.
            Map<String, Map<String,String>> titles = new HashMap<>();
            int i = 0;
            for (MenuItem op : operations) {
                Service s = ReferencesHelper.getInstance().getServicesHolder().getService(op.getService().getId());
                MenuButtonInit mbi = new MenuButtonInit(null,
                        s.getName(),
                        s.getImage2(),
                        "", null, false,
                        new LocalMenuButtonActionListener(op));
                pays.add(mbi);
                Map<String, String> lang = new HashMap<String, String>();
                lang.put(modulelistener.getLocale().getLanguage(), mbi.getText());
                titles.put("mixed"+i, lang);
                i++;
            }
            modulelistener.setMenuTitles(titles);
        }
        // Passes flags that tell the screen whether the shown page is the first one and whether it
        // is the last one.
        searchScreen.update(pays, page == 0, page == maxPage);
    }

    /**
     * Binds one result item to its button, so pressing the button starts payment for that exact
     * item.
     */
    class LocalMenuButtonActionListener implements ActionListener {

        private final MenuItem item;

        public LocalMenuButtonActionListener(MenuItem item) {
            this.item = item;
        }

        @Override
        public void onAction() {
            MenuSearchModule.this.log.debug("onAction():" + item.getName());
            Global.getInstance().getKeeperModule().getPaymentModule().payment(this.item);
        }

    }

}
