/*
 * Runs the receipt menu, which lists cash source menu entries for the service found from a menu
 * item. setRoot locates a menu item with a service and loads that service. It then takes the root
 * list of cash source menus for the client's menu profile that matches the item's operation type.
 * Navigation walks lists instead of items: inside pushes the current list, picks the main pager
 * when the list is the root list itself and the group pager otherwise, and back pops the stack.
 * setPoints separately feeds processing points and an optional map to the main template. Leaving
 * the top level or timing out starts the home module.
 */
package plfx.screen.input.keeper.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

import plfx.keeper.model.MapDescriptor;
import plfx.screen.ScreenInit;
import plfx.screen.TemplateCreateException;
import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperMenuListener;
import plfx.screen.input.keeper.utils.CashSourceHolder;
import plfx.screen.input.keeper.utils.CashSourceMenuHolder;
import plfx.screen.input.keeper.utils.MenuItemsHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.ServicesHolder;
import plfx.screen.menu.MenuTemplate;
import plfx.screen.menu.button.ActionListener;
import plfx.screen.menu.button.MenuButtonInit;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.ModelEnvironment;
import ru.softlogic.input.model.field.InitException;
import ru.softlogic.keeper.api.model.reference.domain.DTOPoints;
import ru.softlogic.keeper.db.model.CashSource;
import ru.softlogic.keeper.db.model.CashSourceMenu;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.ProcessingPoint;
import ru.softlogic.keeper.db.model.Service;

/**
 * модуль меню приема платежей
 */
public class MenuReceiptModule extends KeeperDefaultModule {

    private MenuTemplate menuMainTemplate;
    private MenuTemplate menuGroupTemplate;
    private LocalMenuPagesProvider mainMenuPagesProvider;
    private LocalMenuPagesProvider groupMenuPagesProvider;
    private MenuPager mainPager;
    private MenuPager groupPager;
    /**
     * menuItem and service are set by setRoot; onStart reads menuItem, and the button listener
     * uses the service id.
     */
    private MenuItem menuItem;
    private Service service;
    /**
     * current and root are compared by reference, so a level counts as the root only when it is
     * the very list setRoot stored.
     */
    private List<CashSourceMenu> current;
    private List<CashSourceMenu> root;
    private final Stack<List<CashSourceMenu>> stack = new Stack<>();
    private MenuItemsHolder miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
    private ServicesHolder sHolder = ReferencesHelper.getInstance().getServicesHolder();
    private CashSourceHolder csHolder = ReferencesHelper.getInstance().getCashSourceHolder();
    private CashSourceMenuHolder csmHolder = ReferencesHelper.getInstance().getCashSourceMenuHolder();
    private DTOPoints points;

    public MenuReceiptModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        try {
            menuMainTemplate = modulelistener.getMenuTemplate("receipt/main");
            menuGroupTemplate = modulelistener.getMenuTemplate("receipt/group");
            mainMenuPagesProvider = new LocalMenuPagesProvider();
            groupMenuPagesProvider = new LocalMenuPagesProvider();
            LocalMenuTemplateListener lis = new LocalMenuTemplateListener(modulelistener, log);
            mainPager = new MenuPager(modulelistener, mainMenuPagesProvider, lis, "group", menuMainTemplate, menuMainTemplate.getGroupArea());
            // The root list uses the main template's group area with prefix "group"; nested lists
            // use the group template's mixed area with prefix "mixed".
            groupPager = new MenuPager(modulelistener, groupMenuPagesProvider, lis, "mixed", menuGroupTemplate, menuGroupTemplate.getMixedArea());
        } catch (TemplateCreateException ex) {
            log.error("Error get menu template:" + ex.getMessage(), ex);
        }
    }

    public void setRoot(MenuItem root) {
        log.debug("MenuReceiptModule setRoot:" + root);
        // A group root is searched only one level down, and the first child with a service is
        // used; if there is none, menuItem stays null and onStart shows an error dialog.
        if(root.getService()==null) {
            log.debug("find service into group:" + root);
            menuItem = null;
            List<MenuItem> childs = miHolder.getChilds(root.getId());
            for (MenuItem mi : childs) {
                if (mi.getService() != null) {
                    log.debug("service found:" + mi);
                    menuItem = mi;
                    break;
                }
            }
        } else {
            menuItem = root;
        }
        if(menuItem!=null) {
            // The profile id comes from the client description's map, keyed by the operation type
            // id; the cash source menus for that profile become the root list.
            service = sHolder.getService(menuItem.getService().getId());
            Integer menuProfileId = Global.getInstance().getClientDescription().getCashSourceMenuProfiles().
                    get(menuItem.getOperationType().getId());
            this.root = csmHolder.getChildsByMenuProfile(menuProfileId);
            log.debug("cashSourceMenu:" + root);
        } else {
            log.warn("service for receipt not found");
        }
    }

    public void setPoints(DTOPoints p) {
        points = p;
        // Without the main template nothing is built, though the points are still kept.
        if (menuMainTemplate == null) return;
        Double lat = null;
        Double lon = null;
        int pointId = modulelistener.getPointInfo().getPointId();
        List<Map<String, Object>> pList = new ArrayList<>(points.getPoints().size());
        for (ProcessingPoint pp : points.getPoints()) {
            Map<String, Object> it = new HashMap<>();
            it.put("id", pp.getIdProcessing());
            it.put("name", pp.getName());
            it.put("address", pp.getAddress());
            // Only the point whose processing id equals this terminal's point id supplies the
            // coordinates used to look up a map.
            if (pp.getIdProcessing() == pointId) {
                lat = pp.getLatitude();
                lon = pp.getLongitude();
            }
            it.put("latitude", pp.getLatitude());
            it.put("longitude", pp.getLongitude());
            pList.add(it);
        }
        Map<String, Object> d = new HashMap<>();
        d.put("pointsList", pList);
        // The map descriptor is added only when both coordinates are known and the registry
        // returns one; the points list and terminal id are always added.
        if(lat!=null && lon!=null) {
            MapDescriptor descr = Global.getInstance().getKeeperModule().getMapRegistry().getMap(lat, lon);
            if(descr!=null) d.put("mapDescriptor", descr);
        }
        d.put("terminalId", pointId);
        ModelEnvironment me = new ModelEnvironment(d, null, 1.0, null);
        try {
            menuMainTemplate.init(null,new ScreenInit(me));
        } catch (InitException ex) {
            // An init failure is logged and not rethrown.
            log.error("error init points list:"+ex,ex);
        }
    }

    @Override
    public void onStart(boolean timeout) {
        stack.clear();
        // A missing service from setRoot and failed template loading both lead to the error
        // dialog, whose callback starts the home module.
        if (menuItem == null || mainPager == null) {
            modulelistener.showDialog("system/error", i -> exit());
            return;
        }
        modulelistener.addDataItem("group", menuItem.getName());
        modulelistener.addDataItem("group_mode", "menu");
        // Reset so that inside does not push a level left over from an earlier run.
        current = null;
        inside(root);
    }

    @Override
    public void onFinish() {
        clearContext();
    }

    public void menu() {
        if (current == root) {
            mainPager.show();
        } else {
            groupPager.show();
        }
    }

    private void inside(List<CashSourceMenu> item) {
        if (current != null) {
            stack.push(current);
        }
        current = item;
        // The main pager is used only for the root list; each child list opened from a button uses
        // the group pager.
        if (current == root) {
            mainMenuPagesProvider.setCurr(current);
            mainPager.firstPage();
        } else {
            groupMenuPagesProvider.setCurr(current);
            groupPager.firstPage();
        }
        menu();
    }

    private void outside() {
        if (stack.isEmpty()) {
            exit();
        } else {
            // Clearing current keeps inside from pushing the level being left, so each back press
            // removes one level.
            current = null;
            inside(stack.pop());
        }
    }

    private void clearContext() {
        stack.clear();
    }

    private void exit() {
        clearContext();
        // Leaving clears the history and hands control to the home module.
        Global.getInstance().getKeeperModule().getHomeModule().start();
    }

    @Override
    public void onTimeOut() {
        exit();
    }

    @Override
    public int getInactivityTimeout() {
        return 60;
    }

    /**
     * слушатель нажатий пкнопок меню.
     */
    class LocalMenuButtonActionListener implements ActionListener {

        private final CashSourceMenu item;

        public LocalMenuButtonActionListener(CashSourceMenu item) {
            this.item = item;
        }

        @Override
        public void onAction() {
            log.debug("onAction():" + item.getName());
            // Entries with a cash source start a receipt for the service chosen in setRoot; the
            // others are groups whose children, fetched by id, become the next level.
            if (item.getCashSource() != null) {
                Global.getInstance().getKeeperModule().getReceiptModule().receipt(service.getId(), item);
            } else {
                List<CashSourceMenu> childs = csmHolder.getChilds(item.getId());
                log.debug("childs:" + childs);
                inside(childs);
            }
        }
    }

    /**
     * слушатель нажатий кнопок меню - кнопки перехода назад
     */
    class LocalMenuTemplateListener extends KeeperMenuListener {

        public LocalMenuTemplateListener(AtmAPI modulelistener, Logger log) {
            super(modulelistener, log);
        }

        @Override
        protected void onAction(String id, Map<String, Object> data) {
            log.debug("MenuReceiptModule onAction():" + id);
            switch (id) {
                case "back": {
                    outside();
                    break;
                }
            }
        }
    }

    /**
     * класс поставщика страниц меню.
     */
    class LocalMenuPagesProvider implements MenuPagesProvider {

        List<CashSourceMenu> curr;

        public void setCurr(List<CashSourceMenu> curr) {
            this.curr = curr;
        }

        @Override
        public List<List<MenuButtonInit>> getPages(int pageSize) {
            List<List<MenuButtonInit>> res = new ArrayList<>();
            List<CashSourceMenu> childs = curr;
            if (childs != null) {
                int i = 1;
                ArrayList<MenuButtonInit> list = null;
                for (CashSourceMenu ch : childs) {
                    if (list == null) {
                        list = new ArrayList<>(pageSize);
                    }
                    String img = null;
                    String type = null;
                    String style = "";
                    String desc = null;
                    boolean disable = false;
                    if (ch.getCashSource() != null) {
                        CashSource cs = csHolder.getItem(ch.getCashSource().getId());
                        // Buttons for cash sources whose code is not "TERMINAL" are shown
                        // disabled; entries without a cash source stay enabled.
                        disable = !cs.getCode().equals("TERMINAL");
                    }
                    MenuButtonInit bi = new MenuButtonInit(type, ch.getName(), img, style, desc, disable, new LocalMenuButtonActionListener(ch));
                    list.add(bi);
                    // Every entry gets a button, so with pageSize 4 and ten entries, pages of 4, 4
                    // and 2 buttons result.
                    if (++i > pageSize) {
                        res.add(list);
                        i = 1;
                        list = null;
                    }
                }
                // A trailing list exists only when the last page is partly filled; after an exact
                // multiple it is null, so eight entries with pageSize 4 give exactly two pages.
                if(list!=null) res.add(list);
            } else {
                // A null current list yields one empty page.
                res.add(new ArrayList());
            }
            log.debug("pages:"+res);
            return res;
        }
    }
}
