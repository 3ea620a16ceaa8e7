/*
 * Splits a menu's buttons into pages and shows one page at a time on a menu template. firstPage
 * asks the pages provider for pages sized to the button area's capacity and resets to page 0. show
 * fills the area with the current page, publishes per-button titles, sets the template listener
 * and hands the template to the AtmAPI display. The template's prev and next buttons get listeners
 * that step the page index and call show again. Their visibility follows whether a neighbouring
 * page exists.
 */
package plfx.screen.input.keeper.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import plfx.element.ButtonListener;
import plfx.element.SButton;
import plfx.screen.menu.MenuTemplate;
import plfx.screen.menu.MenuTemplateListener;
import plfx.screen.menu.area.ButtonArea;
import plfx.screen.menu.button.MenuButtonInit;

import ru.slkf.atm.AtmAPI;

/**
 * постраничный показ меню.
 */
public class MenuPager {

        AtmAPI modulelistener;
        MenuPagesProvider pagesProvider;
        String prefix;
        MenuTemplate menuTemplate;
        MenuTemplateListener listener;
        ButtonArea area;
        SButton prevButton;
        SButton nextButton;
        /**
         * Filled only by firstPage, so show, next and prev need firstPage to have run first; page
         * is an index into this list.
         */
        List<List<MenuButtonInit>> pages;
        int page;

        public MenuPager(AtmAPI modulelistener,
                         MenuPagesProvider pagesProvider,MenuTemplateListener lis,String prefix,MenuTemplate menuTemplate,ButtonArea area) {
            this.modulelistener = modulelistener;
            this.pagesProvider = pagesProvider;
            this.prefix = prefix;
            this.menuTemplate = menuTemplate;
            this.listener = lis;
            this.area = area;
            // Either template button may be absent; the Optional wrappers here and in initPage
            // skip a null button instead of failing.
            prevButton = menuTemplate.getPrevButton();
            nextButton = menuTemplate.getNextButton();
            Optional.ofNullable(prevButton).ifPresent(n -> {n.setListener(new PaginatorListener("prev"));});
            Optional.ofNullable(nextButton).ifPresent(n -> {n.setListener(new PaginatorListener("next"));});
        }

        /**
         * слушатель для кнопок постраничного пролистывания
         */
        class PaginatorListener implements ButtonListener {

            private final String id;

            public PaginatorListener(String id) {
                this.id = id;
            }

            @Override
            public void onAction() {
                // Only the two ids given in the constructor reach here; any other id does nothing.
                switch (id) {
                    case "prev": {
                        prev();
                        break;
                    }
                    case "next": {
                        next();
                        break;
                    }
                }
            }
        }

        /**
         * на первую страницу
         */
        public void firstPage()
        {
            // Pages are fetched again on every call, so whatever the provider currently holds is
            // reread; the area's capacity is passed on as the page size.
            pages = pagesProvider.getPages(area.getCapacity());
            page = 0;
        }
        /**
         * инициация и показ текущей страницы меню
         */
        public void show()
        {
            // The page must be filled before initAreas and display, so the template is shown with
            // the current page's buttons and titles.
            initPage();
            menuTemplate.initAreas();
            menuTemplate.setListener(listener);
            modulelistener.showMenuTemplate(menuTemplate);
        }

        /**
         * инициализация имен текущей страницы
         */
        private void initPage()
        {
            List<MenuButtonInit> list = pages.get(page);
            area.fill(list);
            Map<String, Map<String, String>> titles = new HashMap<>();
            int l = list.size();
            for (int i = 0; i < l; i++) {
                Map<String, String> lang = new HashMap<>();
                lang.put(modulelistener.getLocale().getLanguage(), list.get(i).getText());
                // Titles are keyed by prefix plus position on the page: with prefix "group", a
                // three-button page yields group0, group1 and group2, each mapping the current
                // locale's language to the button text.
                titles.put(prefix+ i, lang);
            }
            modulelistener.setMenuTitles(titles);
            int cnt = pages.size();
            boolean canPrev = page > 0;
            // For page 1 of 3 pages, canPrev is 1 > 0 and canNext is 2 < 3, so both buttons show;
            // on the last page canNext is false and next is hidden.
            boolean canNext = page + 1 < cnt;
            Optional.ofNullable(prevButton).ifPresent(n -> {
                n.setVisible(canPrev);
            });
            Optional.ofNullable(nextButton).ifPresent(n -> {
                n.setVisible(canNext);
            });
        }
        /**
         * на следующую страницу
         */
        public void next()
        {
            int cnt = pages.size();
            // Does nothing on the last page, so a stray press cannot move past the end.
            if (page + 1 < cnt) {

                page++;
                show();
            }
        }
        /**
         * на предыдущую страницу
         */
        public void prev()
        {
            // Likewise ignored on the first page.
            if (page > 0) {
                page--;
                show();
            }
        }
    }
