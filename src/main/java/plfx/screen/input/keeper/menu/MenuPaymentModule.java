/*
 * Runs the payment menu as a walk over a tree of menu items, one level at a time. The constructor
 * loads the main and service templates and builds one pager for each, and both pagers share a
 * single template listener. inside pushes the current item on a stack and records the group data.
 * It then picks the main pager for level-0 items and the service pager otherwise. A button press
 * either starts a payment for an item with a service or descends through inside. The back action
 * pops the stack through outside, and leaving the top level or a timeout ends the payment session
 * and logs out.
 */
package plfx.screen.input.keeper.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

import plfx.screen.TemplateCreateException;
import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperMenuListener;
import plfx.screen.input.keeper.utils.MenuItemsHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.ServicesHolder;
import plfx.screen.menu.MenuTemplate;
import plfx.screen.menu.button.ActionListener;
import plfx.screen.menu.button.MenuButtonInit;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.Service;

/**
 * модуль платежного меню
 */
public class MenuPaymentModule extends KeeperDefaultModule {

    private MenuTemplate menuMainTemplate;
    private MenuTemplate menuServiceTemplate;
    private LocalMenuPagesProvider mainMenuPagesProvider;
    private LocalMenuPagesProvider serviceMenuPagesProvider;
    private MenuItem root;
    private MenuItem current;
    /**
     * History of parent items, pushed by inside and popped by outside; its top is the level that
     * back returns to.
     */
    private final Stack<MenuItem> stack = new Stack<>();
    private MenuPager mainPager;
    private MenuPager servicePager;
    private MenuItemsHolder miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
    private ServicesHolder sHolder = ReferencesHelper.getInstance().getServicesHolder();

    public MenuPaymentModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        try {
            menuMainTemplate = modulelistener.getMenuTemplate("payment/main");
            menuServiceTemplate = modulelistener.getMenuTemplate("payment/service");
            mainMenuPagesProvider = new LocalMenuPagesProvider();
            serviceMenuPagesProvider = new LocalMenuPagesProvider();
            LocalMenuTemplateListener lis = new LocalMenuTemplateListener(modulelistener, log);
            // Level-0 items use the main template's group area with title prefix "group"; deeper
            // levels use the service template's mixed area with prefix "mixed".
            mainPager = new MenuPager(modulelistener, mainMenuPagesProvider, lis, "group", menuMainTemplate, menuMainTemplate.getGroupArea());
            servicePager = new MenuPager(modulelistener, serviceMenuPagesProvider, lis, "mixed", menuServiceTemplate, menuServiceTemplate.getMixedArea());
        } catch (TemplateCreateException ex) {
            // On failure the pagers stay null, which onStart detects and answers with an error
            // dialog.
            log.error("Error get menu template:" + ex.getMessage(), ex);
        }
    }

    public void setRoot(MenuItem root) {
        log.debug("MenuPaymentModule setRoot:" + root);
        this.root = root;
    }

    @Override
    public void onStart(boolean timeout) {
        // Each start begins from an empty history, so back from the root exits instead of
        // returning to a level from an earlier run.
        stack.clear();
        current = null;
        if (mainPager == null) {
            modulelistener.showDialog("system/error", i -> exit(false));
            return;
        }
        modulelistener.addDataItem("group_mode", "menu");
        // root must have been set through setRoot before start, because inside reads its name,
        // invitation and level.
        inside(root);
    }

    @Override
    public void onFinish() {
        clearContext();
    }

    public void menu() {
        if(current.getLevel()==0) {
            mainPager.show();
        } else {
            servicePager.show();
        }
    }

    private void inside(MenuItem item) {
        if (current != null) {
            // current is null on start and after outside, so the first level and a restored level
            // are not pushed again.
            stack.push(current);
        }
        current = item;
        modulelistener.addDataItem("group", current.getName());
        modulelistener.addDataItem("group_invite", current.getInvitation());
        if(current.getLevel()==0) {
            mainMenuPagesProvider.setCurr(current);
            // firstPage rereads the children of the new current item and resets to page 0 before
            // menu shows it.
            mainPager.firstPage();
        } else {
            serviceMenuPagesProvider.setCurr(current);
            servicePager.firstPage();
        }
        menu();
    }

    private void outside() {
        if (stack.isEmpty()) {
            exit(false);
        } else {
            // Clearing current first keeps inside from pushing the level being left, so the stack
            // shrinks by one per back press.
            current = null;
            inside(stack.pop());
        }
    }

    private void clearContext() {
        stack.clear();
    }

    private void root() {
        modulelistener.endPaymentSession();
        clearContext();
        inside(root);
    }

    private void exit(boolean timeout) {
        modulelistener.endPaymentSession();
        clearContext();
        // root is cleared too, so setRoot must be called again before the next start.
        current = null;
        root = null;
        Global.getInstance().getKeeperModule().logout(timeout);
    }

    @Override
    public void onTimeOut() {
        exit(true);
    }

    @Override
    public int getInactivityTimeout() {
        return 60;
    }

    /**
     * слушатель нажатий пкнопок меню.
     */
    class LocalMenuButtonActionListener implements ActionListener {

        private final MenuItem item;

        public LocalMenuButtonActionListener(MenuItem item) {
            this.item = item;
        }

        @Override
        public void onAction() {
            log.debug("onAction():" + item.getName());
            // Items with a service are leaves that start a payment; items without one are groups
            // to descend into.
            if (item.getService() != null) {
                Global.getInstance().getKeeperModule().getPaymentModule().payment(item);
            } else {
                inside(item);
            }
        }
    }

    /**
     * слушатель нажатий кнопок меню - кнопок перехода назад, в архив, в шаблоны, на поиск
     */
    class LocalMenuTemplateListener extends KeeperMenuListener {

        public LocalMenuTemplateListener(AtmAPI modulelistener, Logger log) {
            super(modulelistener, log);
        }

        @Override
        protected void onAction(String id, Map<String, Object> data) {
            log.debug("MenuPaymentModule onAction():" + id);
            // Each action has a text id and an icon id that behave the same; ids not listed are
            // ignored.
            switch (id) {
                case "history":
                case "historyIcon": {
                    Global.getInstance().getKeeperModule().getHistoryModule().start();
                    break;
                }
                case "templates":
                case "templatesIcon": {
                    Global.getInstance().getKeeperModule().getTemplateModule().start();
                    break;
                }
                case "searchProvider":
                case "searchProviderIcon": {
                    Global.getInstance().getKeeperModule().getMenuSearchModule().start();
                    break;
                }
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

        /**
         * Set by inside just before firstPage calls getPages, so pages are built from the children
         * of the level being shown.
         */
        MenuItem curr;

        public void setCurr(MenuItem curr) {
            this.curr = curr;
        }

        @Override
        public List<List<MenuButtonInit>> getPages(int pageSize) {
            log.debug("-------------------------------------------");
            log.debug("getPages pageSize: "+pageSize);
            List<List<MenuButtonInit>> res = new ArrayList<>();
            List<MenuItem> childs = miHolder.getChilds(curr.getId());
            if (childs != null) {
                int i = 1;
                ArrayList<MenuButtonInit> list = null;
                for (MenuItem ch : childs) {
                    if (list == null) {
                        list = new ArrayList<>(pageSize);
                    }
                    // Children whose name starts with "#", or whose state is neither 0 nor 3, get
                    // no button and do not count toward a page.
                    if (!ch.getName().startsWith("#") &&
                            (ch.getState() == 0 || ch.getState() == 3)) {
                        String img = null;
                        if (ch.getService() != null) {
                            Service s = sHolder.getService(ch.getService().getId());
                            if (s != null) {
                                img = s.getImage2();
                            }
                        }
                        // The linked service's image2 from the services holder comes first; the
                        // item's own image2 is the fallback, and img stays null if neither exists.
                        if (img == null && ch.getImage2() != null) {
                            img = ch.getImage2();
                        }
                        String type = null;
                        String style = "";
                        String desc = null;
                        boolean disable = false;
                        MenuButtonInit bi = new MenuButtonInit(type, ch.getName(), img, style, desc, disable, new LocalMenuButtonActionListener(ch));
                        log.debug("MenuButtonInit: "+bi);
                        list.add(bi);
                        // i runs one ahead of the buttons on the page; with pageSize 3 and seven
                        // visible children, pages of 3, 3 and 1 buttons result.
                        if (++i > pageSize) {
                            res.add(list);
                            i = 1;
                            list = null;
                        }
                    }
                }
                // A trailing list is kept if it holds buttons, or if no page exists yet so that
                // one empty page is returned; a list opened after a full page whose remaining
                // children were all filtered out is dropped.
                if(list!=null && (!list.isEmpty() || res.isEmpty())) res.add(list);
            } else {
                // With no child list at all, a single empty page is returned so the pager still
                // has a page 0.
                res.add(new ArrayList());
            }
            return res;
        }
    }
}
