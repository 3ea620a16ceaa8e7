/*
 * Navigates a menu tree from the root given to setRoot. Level-0 items are shown through the group
 * pager and deeper items through the mixed service pager. Entering an item pushes the current
 * group onto a stack. "back" pops that stack, or calls the listener's onBack when the stack is
 * empty. A button with a service calls the listener's onSelect; any other button enters that item
 * as a group. Pages are built from the holder's children by LocalMenuPagesProvider. setRoot has to
 * be called before onStart.
 */
package plfx.screen.input.keeper.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

import plfx.screen.TemplateCreateException;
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

public class MenuSelectModule extends KeeperDefaultModule {

    private MenuTemplate menuGroupTemplate;
    private MenuTemplate menuServiceTemplate;
    private LocalMenuPagesProvider groupMenuPagesProvider;
    private LocalMenuPagesProvider serviceMenuPagesProvider;
    private MenuItem root; // начальная точка меню
    private MenuItem current; // текущая группа (тот контекст, внутрь которого вошли)
    /**
     * Holds the groups entered before current, with the most recent one on top. It is cleared on
     * start, root, exit and finish.
     */
    private final Stack<MenuItem> stack = new Stack<>(); // история навигации по группам
    private MenuPager groupPager;
    private MenuPager servicePager;
    private MenuItemsHolder miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
    private ServicesHolder sHolder = ReferencesHelper.getInstance().getServicesHolder();
    private MenuSelectListener listener;

    public MenuSelectModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        // If a template cannot be created, the pagers stay null and onStart shows an error dialog
        // in place of the menu.
        try {
            menuGroupTemplate = modulelistener.getMenuTemplate("payment/group");
            menuServiceTemplate = modulelistener.getMenuTemplate("payment/service");
            groupMenuPagesProvider = new LocalMenuPagesProvider();
            serviceMenuPagesProvider = new LocalMenuPagesProvider();
            // One template listener is shared by both pagers, so "back" and other actions behave
            // the same at every level.
            LocalMenuTemplateListener lis = new LocalMenuTemplateListener(modulelistener, log);
            groupPager = new MenuPager(modulelistener, groupMenuPagesProvider, lis, "group", menuGroupTemplate, menuGroupTemplate.getGroupArea());
            servicePager = new MenuPager(modulelistener, serviceMenuPagesProvider, lis, "mixed", menuServiceTemplate, menuServiceTemplate.getMixedArea());
        } catch (TemplateCreateException ex) {
            log.error("Error get menu template:" + ex.getMessage(), ex);
        }
    }

    public void setRoot(MenuItem root) {
        log.debug("MenuSelectModule setRoot:" + root);
        this.root = root;
    }

    public void setListener(MenuSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart(boolean timeout) {
        stack.clear();
        current = null;
        // A null pager means construction failed. Closing the error dialog exits through the
        // listener.
        if (groupPager == null) {
            modulelistener.showDialog("system/error", i -> exit());
            return;
        }
        inside(root);
    }

    @Override
    public void onFinish() {
        clearContext();
    }

    /**
     * Needs current to be set, which inside does before it calls this method. The level decides
     * which pager is shown.
     */
    public void menu() {
        if (current.getLevel() == 0) {
            groupPager.show();
        } else {
            servicePager.show();
        }
    }

    /**
     * Publishes the group name and invitation as data items "group" and "group_invite". The pages
     * provider reads curr when it builds pages, so curr is updated before the pager is reset to
     * its first page.
     */
    private void inside(MenuItem item) {
        if (current != null) {
            stack.push(current);
        }
        current = item;
        modulelistener.addDataItem("group", current.getName());
        modulelistener.addDataItem("group_invite", current.getInvitation());
        if (current.getLevel() == 0) {
            groupMenuPagesProvider.setCurr(current);
            groupPager.firstPage();
        } else {
            serviceMenuPagesProvider.setCurr(current);
            servicePager.firstPage();
        }
        menu();
    }

    private void outside() {
        if (stack.isEmpty()) {
            if (listener != null) {
                listener.onBack();
            }
        } else {
            // Clearing current first stops inside from pushing the group being left back onto the
            // stack.
            current = null;
            inside(stack.pop());
        }
    }

    private void clearContext() {
        stack.clear();
    }

    /**
     * Drops the whole history and shows the root again as the only context.
     */
    private void root() {
        clearContext();
        inside(root);
    }

    private void exit() {
        clearContext();
        current = null;
        // root is cleared here as well, so setRoot has to be called again before the next start.
        root = null;
        if (listener != null) {
            listener.onExit();
        }
    }

    @Override
    public void onTimeOut() {
        exit();
    }

    @Override
    public int getInactivityTimeout() {
        return 60;
    }

    class LocalMenuButtonActionListener implements ActionListener {

        private final MenuItem item;

        public LocalMenuButtonActionListener(MenuItem item) {
            this.item = item;
        }

        @Override
        public void onAction() {
            MenuSelectModule.this.log.debug("onAction():" + item.getName());
            // An item with a service is a final choice and goes to the listener; an item without
            // one is a group and is opened in place.
            if (item.getService() != null) {
                if (MenuSelectModule.this.listener != null) {
                    MenuSelectModule.this.listener.onSelect(item);
                }
            } else {
                inside(item);
            }
        }

    }

    class LocalMenuTemplateListener extends KeeperMenuListener {

        public LocalMenuTemplateListener(AtmAPI modulelistener, Logger log) {
            super(modulelistener, log);
        }

        @Override
        protected void onDefaultExit(Map<String, Object> data) {
            MenuSelectModule.this.exit();
        }

        @Override
        protected void onAction(String id, Map<String, Object> data) {
            MenuSelectModule.this.log.debug("MenuSelectModule onAction():" + id);
            switch (id) {
                // "back" leaves one level. Any other id is passed on to the listener unchanged.
                case "back":
                    outside();
                    break;
                default:
                    if (MenuSelectModule.this.listener != null) {
                        MenuSelectModule.this.listener.onAction(id);
                    }
                    break;
            }
        }

    }

    class LocalMenuPagesProvider implements MenuPagesProvider {

        MenuItem curr;

        public LocalMenuPagesProvider() {
        }

        public void setCurr(MenuItem curr) {
            this.curr = curr;
        }

        @Override
        public List<List<MenuButtonInit>> getPages(int pageSize) {
            List<List<MenuButtonInit>> res = new ArrayList<>();
            List<MenuItem> childs = miHolder.getChilds(curr.getId());
            if (childs != null) {
                int i = 1;
                ArrayList<MenuButtonInit> list = null;
                for (MenuItem ch : childs) {
                    // A new list is opened before the filters run, so a trailing skipped child can
                    // leave an empty list. That list is dropped at the end unless it would be the
                    // only page.
                    if (list == null) {
                        list = new ArrayList<>(pageSize);
                    }
                    if (ch.getName().startsWith("#")) {
                        continue;
                    }
                    if (ch.getState() == 0 || ch.getState() == 3) {
                        String img = null;
                        if (ch.getService() != null) {
                            Service s = MenuSelectModule.this.sHolder.getService(ch.getService().getId());
                            if (s != null) {
                                img = s.getImage2();
                            }
                        }
                        // The service's image is preferred, and the item's own image is used only
                        // when no service image was found.
                        if (img == null && ch.getImage2() != null) {
                            img = ch.getImage2();
                        }
                        String type = null;
                        String style = "";
                        String desc = null;
                        boolean disable = false;
                        MenuButtonInit bi = new MenuButtonInit(type, ch.getName(), img, style, desc, disable,
                                new LocalMenuButtonActionListener(ch));
                        list.add(bi);
                        if (++i > pageSize) {
                            res.add(list);
                            i = 1;
                            list = null;
                        }
                    }
                }
                if (list != null && (!list.isEmpty() || res.isEmpty())) {
                    res.add(list);
                }
            } else {
                res.add(new ArrayList<>());
            }

            return res;
        }
    }

}
