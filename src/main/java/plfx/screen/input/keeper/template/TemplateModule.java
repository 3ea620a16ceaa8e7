/*
 * Drives the screens where the current client manages saved payment templates and scheduled
 * autopayments. A menu leads to paged lists, detail views, deletion, and multi-step create and
 * edit wizards. Each wizard step is a screen whose listener copies the entered value into a draft
 * field (newName, newSum, newPeriod and so on) and then calls the next step, so these fields carry
 * state between callbacks and each step assumes the earlier ones have filled them. Account details
 * are collected by starting a payment session for the chosen service, and that session's listener
 * hands the form values back through onPay. The last step builds a DTO with the commission worked
 * out and submits it through modulelistener.execute. On success it refreshes the sorted local copy
 * of the list and reopens either the details or the list.
 */
package plfx.screen.input.keeper.template;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.menu.MenuSelectListener;
import plfx.screen.input.keeper.menu.MenuSelectModule;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.AutoPaymentIntervalHolder;
import plfx.screen.input.keeper.utils.CommissionHolder;
import plfx.screen.input.keeper.utils.MathUtils;
import plfx.screen.input.keeper.utils.MenuItemsHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.ServicesHolder;

import ru.slkf.atm.AtmAPI;
import ru.slkf.atm.AtmInputListener;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.field.IdentityField;
import ru.softlogic.input.model.field.numeric.NumericField;
import ru.softlogic.input.model.field.numeric.Range;
import ru.softlogic.input.model.field.selector.SelectorField;
import ru.softlogic.input.model.field.selector.SelectorItem;
import ru.softlogic.input.model.field.selector.StaticStore;
import ru.softlogic.input.model.field.text.NumericRangeValidator;
import ru.softlogic.input.model.screen.description.ScreenDescription;
import ru.softlogic.keeper.api.model.DTOAccount;
import ru.softlogic.keeper.api.model.DTOAttribute;
import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPayment;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPaymentInfo;
import ru.softlogic.keeper.api.model.commission.CommissionInfo;
import ru.softlogic.keeper.api.model.commission.SumResult;
import ru.softlogic.keeper.api.model.template.DTOTemplate;
import ru.softlogic.keeper.api.model.template.DTOTemplateInfo;
import ru.softlogic.keeper.db.model.AutoPaymentInterval;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.Service;
import ru.softlogic.keeper.db.model.TemplateAttribute;

/**
 * Fields hold both the cached lists and the wizard drafts. A null selectedTpl or selectedApay is
 * what marks a wizard as creating rather than editing.
 */
public class TemplateModule extends KeeperDefaultModule {

    /**
     * Built lazily in templates() and dropped by reset(), so the next listing rebuilds it from the
     * server.
     */
    private Set<DTOTemplateInfo> tplStorage;
    /**
     * Rows of the page currently shown. They are kept when a page request returns null, so the
     * screen still shows the last page that loaded.
     */
    private List<DTOTemplateInfo> tplList;
    /**
     * Pages over tplStorage. It is created once per storage set and cleared together with it in
     * reset().
     */
    private TemplatesDataProvider tplProvider;
    private Set<DTOAutoPaymentInfo> apayStorage;
    private List<DTOAutoPaymentInfo> apayList;
    private AutopaysDataProvider apayProvider;
    /**
     * Rows per template page. It is -1 until the list screen sends a "pageSize" action, and while
     * it is not positive listTpl fetches nothing and shows an empty list. reset() does not touch
     * it, so a chosen size outlasts onFinish.
     */
    private short pageTplSize;
    /**
     * Zero-based index of the shown template page; prevDisable is derived from it being 0.
     */
    private int pageTpl;
    private short pageApaySize;
    private int pageApay;
    /**
     * Menu item and service the wizard works on. They are set by the menu selection when creating
     * and copied from the template or autopayment when editing.
     */
    private Integer selectedMenuItemId;
    private Short selectedServiceId;
    /**
     * Null while a new template is being created, set when one is opened from the list;
     * editTemplate and the form listeners branch on it.
     */
    private DTOTemplateInfo selectedTpl;
    private DTOAutoPaymentInfo selectedApay;
    /**
     * Draft values typed in the wizard steps. newSum is a decimal string in major units such as
     * "50.00", which parseSum turns into minor units.
     */
    private String newName;
    private String newSum;
    private String newTime;
    private String newDate;
    private String newPeriod;
    /**
     * Form values returned by the payment session's onPay. editTemplate and editAutopay read id1,
     * id2 and all attributes from it, so it must be set before they run.
     */
    private Map<String, InputElement> newData;
    /**
     * Sum in minor units returned by the service form itself. When it is non-null, the sum screen
     * is skipped.
     */
    private Integer sumFromForm;
    private final MenuItemsHolder miHolder;
    private final ServicesHolder sHolder;
    private final AutoPaymentIntervalHolder apiHolder;
    /**
     * One pattern is shared by the date shown in autopayment details, the edit draft and the
     * parsing of the begin date.
     */
    private final DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Holds one range at a time and is refilled in place from the chosen service's limits before
     * each sum screen. This same list object is the one given to sumValidator.
     */
    private final List<Range> sumRanges = new LinkedList<>();
    private final NumericRangeValidator sumValidator;

    public TemplateModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
        sHolder = ReferencesHelper.getInstance().getServicesHolder();
        apiHolder = ReferencesHelper.getInstance().getAutoPaymentIntervalHolder();
        // Both lists start without a page size, so nothing is fetched until the list screen
        // reports one.
        pageTplSize = -1;
        pageApaySize = -1;
        sumValidator = new NumericRangeValidator(sumRanges);
    }

    @Override
    public void onStart(boolean timeout) {
        setSection("payment");
        // Clears cached lists and selections, so the menu and later listings start from fresh
        // server data.
        reset();
        menu();
    }

    @Override
    public void onFinish() {
        // Drops the cached lists, selections and form sum, so they do not carry into the next
        // start.
        reset();
    }

    /**
     * Leaves the drafts (newName, newSum and the rest) and both page sizes untouched; only caches,
     * selections and sumFromForm are cleared.
     */
    private void reset() {
        selectedApay = null;
        apayList = null;
        apayStorage = null;
        apayProvider = null;
        selectedTpl = null;
        tplList = null;
        tplStorage = null;
        tplProvider = null;
        sumFromForm = null;
    }

    private void exit() {
        // Ends any open payment session first, then leaves the keeper module entirely.
        modulelistener.endPaymentSession();
        Global.getInstance().getKeeperModule().exit();
    }

    @Override
    public void onTimeOut() {
        exit();
    }

    private void back() {
        // Returns to the keeper's payment menu after ending the session. It is used on "prev" from
        // this module's menu and after a missing-service dialog.
        modulelistener.endPaymentSession();
        Global.getInstance().getKeeperModule().getMenuPaymentModule().menu();
    }

    /**
     * Starts the service's input form with ieMap as prefilled values and listener receiving its
     * outcome. The service is also published as the "service" data item for the screens. If the id
     * is unknown, a failure dialog is shown, and closing it goes back to the payment menu.
     */
    private void callPaymentSession(Short serviceId, HashMap<String, InputElement> ieMap, AtmInputListener listener) {
        Service s = sHolder.getService(serviceId);
        if (s != null) {
            log.debug("selected service:" + s);
            log.debug("id:" + s.getId());
            log.debug("code:" + s.getCode());
            log.debug("name:" + s.getName());
            log.debug("fullname:" + s.getFullName());
            log.debug("altname:" + s.getAltName());
            log.debug("active:" + s.getActive());
            log.debug("image2:" + s.getImage2());
            modulelistener.addDataItem("service", s);
            modulelistener.startPaymentSession(s.getId(), ieMap, listener, false);
        } else {
            modulelistener.addDataItem("fail_message", "Service not found");
            modulelistener.showDialog("login/fail", i -> {
                log.debug("dialog result: " + i);
                back();
            });
        }
    }

    /**
     * Like callPaymentSession, but reopens the existing input module instead of starting a new
     * one, so values already entered on the form are not rebuilt from a map. It is used by "prev"
     * from the sum and period screens.
     */
    private void restorePaymentSession(Short serviceId, AtmInputListener listener) {
        Service s = sHolder.getService(serviceId);
        if (s != null) {
            log.debug("selected service:" + s);
            log.debug("id:" + s.getId());
            log.debug("code:" + s.getCode());
            log.debug("name:" + s.getName());
            log.debug("fullname:" + s.getFullName());
            log.debug("altname:" + s.getAltName());
            log.debug("active:" + s.getActive());
            log.debug("image2:" + s.getImage2());
            modulelistener.addDataItem("service", s);
            modulelistener.restoreInputModule(listener);
        } else {
            modulelistener.addDataItem("fail_message", "Service not found");
            modulelistener.showDialog("login/fail", i -> {
                log.debug("dialog result: " + i);
                back();
            });
        }
    }

    /**
     * Also removes the "service" data item that callPaymentSession published, unlike a bare
     * modulelistener.endPaymentSession().
     */
    private void endPaymentSession() {
        modulelistener.endPaymentSession();
        modulelistener.removeDataItem("service");
    }

    /**
     * Converts minor units to a major-unit string and adds the fraction only when it is non-zero:
     * 12345 gives "123.45", 12300 gives "123", and 5 gives "0.05".
     */
    private String formatSum(int sum) {
        String s = Integer.toString(sum / 100);
        if (sum % 100 > 0) {
            s += "." + String.format("%02d", sum % 100);
        }
        return s;
    }

    /**
     * Inverse of formatSum: "123.45" becomes 12345. Rounding instead of truncating absorbs binary
     * error, since 1.15 * 100 evaluates to 114.99999999999999 and rounds to 115. Text that is not
     * a number throws NumberFormatException.
     */
    private int parseSum(String s) {
        return (int)Math.round(Double.parseDouble(s) * 100);
    }

    public void menu() {
        // Any active payment session is ended first, so returning here from a form leaves none
        // open.
        modulelistener.endPaymentSession();
        showOrCreate("menu", () -> modulelistener.getScreen("keeper/selector/tplmenu"),
                () -> modulelistener.getScreenDescription("forms/tplmenu"),
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                InputElement item = (InputElement) data.get("menu.action");
                                log.debug("Menu item action:" + item.getValue());
                                // The selected item's value picks the flow; an unknown value
                                // leaves the menu as it is.
                                switch (item.getValue()) {
                                    case "templates":
                                        templates();
                                        break;
                                    case "autopays":
                                        autopays();
                                        break;
                                    case "createTemplate":
                                        selectTemplateService();
                                        break;
                                    case "createAutopay":
                                        selectApayService();
                                        break;
                                }
                                break;
                            case "prev":
                                back();
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Shows one page of templates; p is the current page and shift the step. (pageTpl, 1) asks for
     * the next page, (pageTpl, -1) the previous, (pageTpl, 0) redraws, and (-1, 0) is the first
     * load, which sets pageTpl to 0. The page index only moves when the provider returns data.
     */
    private void listTpl(int p, int shift) {
        Map<String, Object> map = new HashMap<>();
        boolean nextDisable = true;
        List<Map<String, Object>> templates = new ArrayList<>();
        if (pageTplSize > 0) {
            // Example: on page 2 with shift 1, page 3 is requested. A null result keeps pageTpl at
            // 2 and tplList at the old rows.
            List ops = tplProvider.getData(p + shift, pageTplSize > 0 ? pageTplSize : 10);
            if (ops != null) {
                if (p >= 0) {
                    pageTpl = p + shift;
                } else {
                    pageTpl = 0;
                }
                // Probes the page after the new one; a null answer disables the "next" button.
                nextDisable = tplProvider.getData(pageTpl + 1, pageTplSize > 0 ? pageTplSize : 10) == null;
                tplList = ops;
            }
            if (tplList != null) {
                for (DTOTemplateInfo tpl : tplList) {
                    // The service name is looked up by the template's service id for display. The
                    // sum is shown through MathUtils.formatMoney rather than formatSum.
                    Service s = ReferencesHelper.getInstance().getServicesHolder().getService(tpl.getTemplate().getService().getId());
                    Map<String, Object> pay = new HashMap<>();
                    pay.put("title", tpl.getTemplate().getName());
                    pay.put("service", s.getName());
                    pay.put("sum", MathUtils.formatMoney(tpl.getTemplate().getSumOut()));
                    pay.put("object", tpl);
                    templates.add(pay);
                }
            }
        }
        map.put("prevDisable", pageTpl == 0);
        map.put("nextDisable", nextDisable);
        map.put("templates", templates);
        showOrCreate("templates", () -> modulelistener.getScreen("keeper/templates"), null,
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "shortcutCreateTpl":
                                selectTemplateService();
                                break;
                            case "back":
                                menu();
                                break;
                            case "template":
                                selectedTpl = (DTOTemplateInfo) data.get("object");
                                templateDetails();
                                break;
                            case "pageSize":
                                Short ps = (Short) data.get("pageSize");
                                if (ps != null) {
                                    pageTplSize = ps;
                                }
                                // A new page size restarts at the first page. A missing size keeps
                                // the current one but still reloads.
                                pageTpl = 0;
                                tplList = null;
                                listTpl(-1, 0);
                                break;
                            case "prevPage":
                                // The guard keeps the page index from going below zero.
                                if (pageTpl > 0) {
                                    listTpl(pageTpl, -1);
                                }
                                break;
                            case "nextPage":
                                // If the provider returns null for a page past the end, the
                                // current page stays shown and pageTpl does not move.
                                listTpl(pageTpl, 1);
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * Reloads all templates from the server into tplStorage and shows the first page. A failed
     * load shows the error message in a dialog that returns to the menu; a null collection just
     * gives an empty list.
     */
    public void templates() {
        modulelistener.endPaymentSession();
        if (tplStorage == null) {
            // newest templates (highest id) first
            tplStorage = new TreeSet<>((o1, o2) -> {
                int r = o1.getTemplate().getId().compareTo(o2.getTemplate().getId());
                // The id comparison is reversed. Because the set uses this comparator, two entries
                // with the same template id count as one, which editTemplate relies on when it
                // swaps in an edited template.
                return r < 0 ? 1 : r > 0 ? -1 : 0;
            });
        }
        if (tplProvider == null) {
            tplProvider = new TemplatesDataProvider(tplStorage);
        }
        // The set is cleared and refilled in place, so tplProvider, built over this set instance,
        // sees the new contents.
        tplStorage.clear();
        try {
            Collection<DTOTemplateInfo> list = Global.getInstance().doTemplates();
            if (list != null) {
                tplStorage.addAll(list);
            }
        } catch (Exception ex) {
            modulelistener.addDataItem("fail_message", ex.getMessage());
            modulelistener.showDialog("login/fail", i -> menu());
            return;
        }
        // Back to the first page. tplList is cleared so old rows are not shown if the first fetch
        // returns null.
        pageTpl = 0;
        tplList = null;
        listTpl(-1, 0);
    }

    /**
     * Publishes the selected template and a text of its attributes, then shows the detail screen.
     * Each attribute gives one line: the title or else the name, then the view or else the raw
     * value. For example, title null, name "id1", value "123" and view null yield "id1: 123".
     */
    private void templateDetails() {
        modulelistener.addDataItem("template", selectedTpl);
        StringBuilder sb = new StringBuilder();
        for (TemplateAttribute att : selectedTpl.getAttributes()) {
            if (att.getTitle() != null) {
                sb.append(att.getTitle());
            } else {
                sb.append(att.getName());
            }
            sb.append(": ");
            if (att.getView() != null) {
                sb.append(att.getView());
            } else {
                sb.append(att.getValue());
            }
            sb.append("\n");
        }
        String details = sb.toString();
        modulelistener.addDataItem("template_attrs", details);
        showOrCreate("tplDetails", () -> modulelistener.getScreen("keeper/templates/details"),
                null,
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "back":
                                // Going back clears the selection and redraws the page the user
                                // came from.
                                selectedTpl = null;
                                listTpl(pageTpl, 0);
                                break;
                            case "paymentCreate":
                                // Hands the template to the payment module; the callback reopens
                                // these details when that payment flow returns.
                                Global.getInstance().getKeeperModule().getPaymentModule().payment(selectedTpl, () -> {
                                    templateDetails();
                                });
                                break;
                            case "templateEdit":
                                // Editing starts the wizard from the stored template. The drafts
                                // are seeded from it and newData is cleared, so onPay must supply
                                // the form values again.
                                newData = null;
                                newName = selectedTpl.getTemplate().getName();
                                newSum = formatSum(selectedTpl.getTemplate().getSumOut());
                                selectedServiceId = selectedTpl.getTemplate().getService().getId();
                                selectedMenuItemId = selectedTpl.getTemplate().getMenuItem().getId();
                                modulelistener.addDataItem("group_mode", "templateEdit");
                                inputTemplateName();
                                break;
                            case "templateDelete":
                                modulelistener.showDialog("template/delconfirm", i -> {
                                    log.debug("dialog result: " + i);
                                    // Only dialog result 1 confirms the delete; any other result
                                    // leaves the details open.
                                    if (i == 1) {
                                        deleteTemplate();
                                    }
                                });
                                break;
                        }
                    }
                }
        );
    }

    /**
     * First wizard step for templates, prefilled with newName. "next" stores the name and starts
     * the service form, while "prev" goes to the details when editing or to the menu when
     * creating. A null element on "next" keeps the screen.
     */
    private void inputTemplateName() {
        Map<String, Object> map = new HashMap<>();
        map.put("tpl.name", new InputElement("tpl.name", null, newName));
        showOrCreate("tplName", () -> modulelistener.getScreen("group"),
                () -> modulelistener.getScreenDescription("forms/tplname"),
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                InputElement name = (InputElement) data.get("tpl.name");
                                if (name != null) {
                                    newName = name.getValue();
                                    inputTemplateForm(false);
                                }
                                break;
                            case "prev":
                                if (selectedTpl != null) {
                                    templateDetails();
                                } else {
                                    menu();
                                }
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * With restore false, a new payment session starts with fields prefilled from the edited
     * template's attributes keyed by name; when creating, the map is empty. With restore true, the
     * running input module is reopened. Either way, a fresh TplFormListener receives the outcome.
     */
    private void inputTemplateForm(boolean restore) {
        if (!restore) {
            HashMap<String, InputElement> ieMap = new HashMap<>();
            if (selectedTpl != null) {
                for (TemplateAttribute attr : selectedTpl.getAttributes()) {
                    InputElement ie = new InputElement();
                    ie.setKey(attr.getName());
                    ie.setKeyTitle(attr.getTitle());
                    ie.setValue(attr.getValue());
                    ie.setValueTitle(attr.getView());
                    ieMap.put(ie.getKey(), ie);
                }
            }
            callPaymentSession(selectedServiceId, ieMap, new TplFormListener());
        } else {
            restorePaymentSession(selectedServiceId, new TplFormListener());
        }
    }

    /**
     * Template sum step. A sum already captured from the form is used directly; otherwise the sum
     * screen is shown, prefilled with newSum and limited to the service's range.
     */
    private void inputTemplateSum() {
        if (sumFromForm != null) {
            newSum = formatSum(sumFromForm);
            editTemplate();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("cs.sum", new InputElement("cs.sum", null, newSum));
            Service s = sHolder.getService(selectedServiceId);
            // Before the screen, the shared range is replaced with this service's limits converted
            // from minor units: a minimum of 1000 and a maximum of 1500000 give the range 10.0 to
            // 15000.0.
            sumRanges.clear();
            sumRanges.add(new Range((float)(s.getMinSum() / 100.0), (float)(s.getMaxSum() / 100.0)));
            modulelistener.addDataItem("service_min_sum", s.getMinSum());
            modulelistener.addDataItem("service_max_sum", s.getMaxSum());
            showOrCreate("tplSum", () -> modulelistener.getScreen("group"),
                    () -> {
                        ScreenDescription sd = modulelistener.getScreenDescription("forms/tplsum");
                        for (IdentityField f : sd.getSequence().getFields()) {
                            // The range validator is attached only to the "cs.sum" numeric field
                            // of the description.
                            if (f instanceof NumericField && f.getId().equals("cs.sum")) {
                                ((NumericField)f).setValidator(sumValidator);
                                break;
                            }
                        }
                        return sd;
                    },
                    () -> new KeeperScreenListener(modulelistener, log) {
                        @Override
                        protected void onAction(String action, Map<String, Object> data) {
                            switch (action) {
                                case "next":
                                    InputElement sum = (InputElement) data.get("cs.sum");
                                    if (sum != null) {
                                        newSum = sum.getValue();
                                        editTemplate();
                                    }
                                    break;
                                case "prev":
                                    // Going back reopens the running service form rather than
                                    // starting a new one.
                                    inputTemplateForm(true);
                                    break;
                            }
                        }
                    }, map
            );
        }
    }

    /**
     * Builds a DTOTemplate from the drafts and saves it, editing when selectedTpl is set and
     * adding otherwise. It needs newData, selectedMenuItemId, selectedServiceId and a numeric
     * newSum already set by the earlier steps.
     */
    private void editTemplate() {
        modulelistener.execute(() -> {
            DTOAccount ac = new DTOAccount();
            String acc1 = null;
            String acc2 = null;
            ArrayList<DTOAttribute> attrs = new ArrayList<>();
            for (InputElement ie : newData.values()) {
                // The "id1" and "id2" elements become the account's primary and secondary account
                // numbers. Every element, these two included, is also sent as an attribute.
                if (ie.getKey().equals("id1")) {
                    acc1 = ie.getValue();
                } else if (ie.getKey().equals("id2")) {
                    acc2 = ie.getValue();
                }
                attrs.add(new DTOAttribute(ie.getKey(), ie.getValue(), ie.getKeyTitle(), ie.getValueTitle()));
            }
            ac.setAccount(acc1);
            ac.setAccount2(acc2);
            ac.setAttributes(attrs);
            ac.setMenuItem(selectedMenuItemId);
            ac.setService(selectedServiceId);
            Service s = sHolder.getService(selectedServiceId);
            DTOSum sum = new DTOSum();
            // The draft sum becomes the outgoing amount in minor units before the commission is
            // worked out.
            sum.setOutcome(parseSum(newSum));
            CommissionHolder cHolder = ReferencesHelper.getInstance().getCommissionHolder();
            MenuItem menuItem = miHolder.getItem(selectedMenuItemId);
            // The commission comes from the menu item's profile, bounded by the service's minimum
            // and maximum profiles when the service has them.
            CommissionInfo commissionInfo = cHolder.getCommissionInfo(menuItem.getCommissionProfile().getId());
            CommissionInfo minCommissionInfo = null;
            CommissionInfo maxCommissionInfo = null;
            if (s.getMinCommissionProfile() != null) {
                minCommissionInfo = cHolder.getCommissionInfo(s.getMinCommissionProfile().getId());
            }
            if (s.getMaxCommissionProfile() != null) {
                maxCommissionInfo = cHolder.getCommissionInfo(s.getMaxCommissionProfile().getId());
            }
            SumResult sumResult = Global.getInstance().calcCommission(sum, commissionInfo, minCommissionInfo, maxCommissionInfo, (short)0);
            // The calculated outgoing amount replaces the draft one, and the amount charged is
            // that plus the commission: out 10000 with commission 150 gives income 10150.
            sum.setOutcome(sumResult.getOut());
            sum.setCommission(sumResult.getCommission());
            sum.setIncome(sumResult.getOut() + sumResult.getCommission());
            log.debug("sum:" + sum);
            Short ot;
            // Editing keeps the template's existing operation type. A new template takes the menu
            // item's type, or else the type of the PAYMENT menu root.
            if (selectedTpl != null) {
                ot = selectedTpl.getTemplate().getOperationType().getId();
            } else {
                if (menuItem.getOperationType() != null) {
                    ot = menuItem.getOperationType().getId();
                } else {
                    MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
                    ot = root.getOperationType().getId();
                }
            }
            // The template is filed under the current client's account id.
            DTOTemplate newTpl = new DTOTemplate(ac, newName, sum, Global.getInstance().getClientDescription().getAccount().getId(), ot, true);
            if (selectedTpl != null) {
                return Global.getInstance().editTemplate(selectedTpl.getTemplate().getId(), newTpl);                
            } else {
                return Global.getInstance().addTemplate(newTpl);
            }
        }, t -> {
            // On success the session is closed. After an edit, the old entry is removed from
            // tplStorage and the returned template is added, matched by id through the set's
            // comparator, and the details show the saved version. After a create, the whole list
            // is reloaded from the server.
            modulelistener.endPaymentSession();
            if (selectedTpl != null) {
                tplStorage.remove(selectedTpl);
                tplStorage.add(t);
                selectedTpl = t;
                templateDetails();
            } else {
                templates();
            }
        }, t -> {
            // On failure the message is shown, and closing the dialog returns to the sum step so
            // the user can retry without filling in the form again.
            modulelistener.addDataItem("fail_message", t.getMessage());
            modulelistener.showDialog("login/fail", i -> {
                log.debug("dialog result: " + i);
                inputTemplateSum();
            });
        });
    }

    /**
     * Deletes the selected template on the server and reloads the list. A failure shows the
     * message and returns to the menu. Nothing happens when no template is selected.
     */
    private void deleteTemplate() {
        if (selectedTpl != null) {
            modulelistener.execute(() -> {
                return Global.getInstance().removeTemplate(selectedTpl.getTemplate().getId());
            }, t -> {
                templates();
            }, t -> {
                modulelistener.addDataItem("fail_message", t.getMessage());
                modulelistener.showDialog("login/fail", i -> {
                    log.debug("dialog result: " + i);
                    menu();
                });
            });
        }
    }

    /**
     * Opens the payment menu tree so the user can pick the service for a new template; nothing
     * happens if the PAYMENT root is not found. Back, exit and any action in that menu return to
     * this module's menu.
     */
    private void selectTemplateService() {
        modulelistener.endPaymentSession();
        MenuSelectModule mm = Global.getInstance().getKeeperModule().getMenuSelectModule();
        MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
        if (root != null) {
            mm.setRoot(root);
            mm.setListener(new MenuSelectListener() {
                @Override
                public void onBack() {
                    menu();
                }

                @Override
                public void onExit() {
                    menu();
                }

                @Override
                public void onAction(String action) {
                    menu();
                }

                @Override
                public void onSelect(MenuItem item) {
                    // Picking an item starts a fresh create wizard: the selection is cleared and
                    // the drafts emptied before the name step.
                    selectedMenuItemId = item.getId();
                    selectedServiceId = item.getService().getId();
                    selectedTpl = null;
                    newName = "";
                    newSum = "";
                    newData = null;
                    inputTemplateName();
                }
            });
            // The edit flows set this same key to "templateEdit" or "autopayEdit" instead.
            modulelistener.addDataItem("group_mode", "createTemplate");
            mm.start();
        }
    }

    /**
     * Autopayment counterpart of listTpl. It pages over apayStorage with pageApay and
     * pageApaySize, and the same (p, shift) rules apply.
     */
    private void listApay(int p, int shift) {
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> autopays = new ArrayList<>();
        boolean nextDisable = true;
        if (pageApaySize > 0) {
            List ops = apayProvider.getData(p + shift, pageApaySize > 0 ? pageApaySize : 10);
            if (ops != null) {
                if (p >= 0) {
                    pageApay = p + shift;
                } else {
                    pageApay = 0;
                }
                nextDisable = apayProvider.getData(pageApay + 1, pageApaySize > 0 ? pageApaySize : 10) == null;
                apayList = ops;
            }
            if (apayList != null) {
                for (DTOAutoPaymentInfo apay : apayList) {
                    // Rows show the name, service and sum of the autopayment's template.
                    Service s = ReferencesHelper.getInstance().getServicesHolder().getService(apay.getAutoPayment().getTemplate().getService().getId());
                    Map<String, Object> pay = new HashMap<>();
                    pay.put("title", apay.getAutoPayment().getTemplate().getName());
                    pay.put("service", s.getName());
                    pay.put("sum", MathUtils.formatMoney(apay.getAutoPayment().getTemplate().getSumOut()));
                    pay.put("object", apay);
                    autopays.add(pay);
                }
            }
        }
        map.put("prevDisable", pageApay == 0);
        map.put("nextDisable", nextDisable);
        map.put("autopays", autopays);
        showOrCreate("autopays", () -> modulelistener.getScreen("keeper/autopays"), null,
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "back":
                                menu();
                                break;
                            case "autopay":
                                selectedApay = (DTOAutoPaymentInfo) data.get("object");
                                autopayDetails();
                                break;
                            case "pageSize":
                                Short ps = (Short) data.get("pageSize");
                                if (ps != null) {
                                    pageApaySize = ps;
                                }
                                pageApay = 0;
                                apayList = null;
                                listApay(-1, 0);
                                break;
                            case "prevPage":
                                if (pageApay > 0) {
                                    listApay(pageApay, -1);
                                }
                                break;
                            case "nextPage":
                                listApay(pageApay, 1);
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * Reloads all autopayments into apayStorage and shows the first page. A null collection gives
     * an empty list.
     */
    public void autopays() {
        modulelistener.endPaymentSession();
        if (apayStorage == null) {
            // newest autopayments (highest id) first
            apayStorage = new TreeSet<>((o1, o2) -> {
                int r = o1.getAutoPayment().getId().compareTo(o2.getAutoPayment().getId());
                // Same reversed comparison as for templates, keyed on the autopayment id, so equal
                // autopayment ids collapse into one entry.
                return r < 0 ? 1 : r > 0 ? -1 : 0;
            });
        }
        if (apayProvider == null) {
            apayProvider = new AutopaysDataProvider(apayStorage);
        }
        apayStorage.clear();
        Collection<DTOAutoPaymentInfo> list = Global.getInstance().doAutoPayments();
        if (list != null) {
            apayStorage.addAll(list);
        }
        pageApay = 0;
        apayList = null;
        listApay(-1, 0);
    }

    /**
     * Detail screen for the selected autopayment. The attribute text is built as in
     * templateDetails, plus the interval looked up by id and a date formatted with df.
     */
    public void autopayDetails() {
        modulelistener.addDataItem("autopay", selectedApay);
        StringBuilder sb = new StringBuilder();
        for (TemplateAttribute att : selectedApay.getAttributes()) {
            if (att.getTitle() != null) {
                sb.append(att.getTitle());
            } else {
                sb.append(att.getName());
            }
            sb.append(": ");
            if (att.getView() != null) {
                sb.append(att.getView());
            } else {
                sb.append(att.getValue());
            }
            sb.append("\n");
        }
        String details = sb.toString();
        modulelistener.addDataItem("autopay_attrs", details);
        AutoPaymentInterval interval = apiHolder.getInterval(selectedApay.getAutoPayment().getAutoPaymentInterval().getId());
        modulelistener.addDataItem("autopay_interval", interval);
        // The date published as "autopay_next" is the last execution date in dd.MM.yyyy form.
        modulelistener.addDataItem("autopay_next", df.format(selectedApay.getAutoPayment().getLastExecutionDate()));
        showOrCreate("apayDetails", () -> modulelistener.getScreen("keeper/autopays/details"),
                null,
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "back":
                                selectedApay = null;
                                listApay(pageApay, 0);
                                break;
                            case "autopayDelete":
                                modulelistener.showDialog("autopay/delconfirm", i -> {
                                    log.debug("dialog result: " + i);
                                    if (i == 1) {
                                        deleteApay();
                                    }
                                });
                                break;
                            case "autopayEdit":
                                // Editing seeds every draft from the autopayment, so each step
                                // opens with its current value.
                                newData = null;
                                newName = selectedApay.getAutoPayment().getTemplate().getName();
                                // The period is stored as the interval id in decimal, matching the
                                // selector item values built in inputApayPeriod; for example, 3
                                // becomes "3".
                                newPeriod = String.valueOf(selectedApay.getAutoPayment().getAutoPaymentInterval().getId());
                                // The hour is padded to two digits, so 7 becomes "07";
                                // Short.parseShort in editAutopay reads it back as 7.
                                newTime = String.format("%02d", selectedApay.getAutoPayment().getExecuteHour());
                                // The begin date uses dd.MM.yyyy, the same pattern editAutopay
                                // parses.
                                newDate = df.format(selectedApay.getAutoPayment().getDbegin());
                                newSum = formatSum(selectedApay.getAutoPayment().getTemplate().getSumOut());
                                selectedServiceId = selectedApay.getAutoPayment().getTemplate().getService().getId();
                                selectedMenuItemId = selectedApay.getAutoPayment().getTemplate().getMenuItem().getId();
                                modulelistener.addDataItem("group_mode", "autopayEdit");
                                inputApayName();
                                break;
                        }
                    }
                }
        );
    }

    /**
     * First autopayment wizard step. It behaves like inputTemplateName, but uses the
     * "autopay.name" field and has the autopayment details as the "prev" target.
     */
    private void inputApayName() {
        Map<String, Object> map = new HashMap<>();
        map.put("autopay.name", new InputElement("autopay.name", null, newName));
        showOrCreate("apayName", () -> modulelistener.getScreen("group"),
                () -> modulelistener.getScreenDescription("forms/apayname"),
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                InputElement name = (InputElement) data.get("autopay.name");
                                if (name != null) {
                                    newName = name.getValue();
                                    inputApayForm(false);
                                }
                                break;
                            case "prev":
                                if (selectedApay != null) {
                                    autopayDetails();
                                } else {
                                    menu();
                                }
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * Same as inputTemplateForm, but prefilled from the autopayment's attributes and reporting to
     * an ApayFormListener.
     */
    private void inputApayForm(boolean restore) {
        if (!restore) {
            HashMap<String, InputElement> ieMap = new HashMap<>();
            if (selectedApay != null) {
                for (TemplateAttribute attr : selectedApay.getAttributes()) {
                    InputElement ie = new InputElement();
                    ie.setKey(attr.getName());
                    ie.setKeyTitle(attr.getTitle());
                    ie.setValue(attr.getValue());
                    ie.setValueTitle(attr.getView());
                    ieMap.put(ie.getKey(), ie);
                }
            }
            callPaymentSession(selectedServiceId, ieMap, new ApayFormListener());
        } else {
            restorePaymentSession(selectedServiceId, new ApayFormListener());
        }
    }

    /**
     * Period step, prefilled with newPeriod. "next" stores the chosen id string and continues to
     * the date and time step; "prev" reopens the running service form.
     */
    private void inputApayPeriod() {
        Map<String, Object> map = new HashMap<>();
        map.put("autopay.period", new InputElement("autopay.period", null, newPeriod));
        showOrCreate("apayPeriod", () -> modulelistener.getScreen("keeper/selector/apimenu"),
                () -> {
                    ScreenDescription periodSD = modulelistener.getScreenDescription("forms/apayperiod");
                    SelectorField sf = (SelectorField) periodSD.getSequence().getFields().get(0);
                    List<SelectorItem> apiList = new ArrayList<>();
                    // Every known interval becomes a selector item shown by its name and valued by
                    // its id as a decimal string.
                    apiHolder.getIntervals().stream().forEach(i -> apiList.add(new SelectorItem(i.getName(), Short.toString(i.getId().shortValue()))));
                    sf.setStore(new StaticStore(apiList));
                    return periodSD;
                },
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                InputElement period = (InputElement) data.get("autopay.period");
                                if (period != null) {
                                    newPeriod = period.getValue();
                                    inputApayDateTime();
                                }
                                break;
                            case "prev":
                                inputApayForm(true);
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * Date and time step. The date field is prefilled only when newDate is set, which is never the
     * case for a new autopayment.
     */
    private void inputApayDateTime() {
        Map<String, Object> map = new HashMap<>();
        map.put("autopay.time", new InputElement("autopay.time", null, newTime));
        if (newDate != null) {
            map.put("autopay.date", new InputElement("autopay.date", null, newDate));
        }
        showOrCreate("apayDateTime", () -> modulelistener.getScreen("group"),
                () -> modulelistener.getScreenDescription("forms/apaydatetime"),
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                InputElement time = (InputElement) data.get("autopay.time");
                                InputElement date = (InputElement) data.get("autopay.date");
                                // Both time and date must be present for "next" to move on;
                                // otherwise the screen stays.
                                if (time != null && date != null) {
                                    newTime = time.getValue();
                                    newDate = date.getValue();
                                    inputApaySum();
                                }
                                break;
                            case "prev":
                                inputApayPeriod();
                                break;
                        }
                    }
                }, map
        );
    }

    /**
     * Autopayment sum step. It works like inputTemplateSum, but continues to editAutopay and goes
     * back to the date and time step.
     */
    private void inputApaySum() {
        // A sum returned by the service form skips the screen; 5000 becomes "50" through
        // formatSum.
        if (sumFromForm != null) {
            newSum = formatSum(sumFromForm);
            editAutopay();
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("cs.sum", new InputElement("cs.sum", null, newSum));
            Service s = sHolder.getService(selectedServiceId);
            sumRanges.clear();
            sumRanges.add(new Range((float)(s.getMinSum() / 100.0), (float)(s.getMaxSum() / 100.0)));
            modulelistener.addDataItem("service_min_sum", s.getMinSum());
            modulelistener.addDataItem("service_max_sum", s.getMaxSum());
            showOrCreate("apaySum", () -> modulelistener.getScreen("group"),
                    () -> {
                        ScreenDescription sd = modulelistener.getScreenDescription("forms/apaysum");
                        for (IdentityField f : sd.getSequence().getFields()) {
                            if (f instanceof NumericField && f.getId().equals("cs.sum")) {
                                ((NumericField)f).setValidator(sumValidator);
                                break;
                            }
                        }
                        return sd;                        
                    },
                    () -> new KeeperScreenListener(modulelistener, log) {
                        @Override
                        protected void onAction(String action, Map<String, Object> data) {
                            switch (action) {
                                case "next":
                                    InputElement sum = (InputElement) data.get("cs.sum");
                                    if (sum != null) {
                                        newSum = sum.getValue();
                                        editAutopay();
                                    }
                                    break;
                                case "prev":
                                    inputApayDateTime();
                                    break;
                            }
                        }
                    }, map
            );
        }
    }

    /**
     * Builds a DTOAutoPayment from the drafts and saves it, editing when selectedApay is set and
     * adding otherwise. Account, attributes, commission and operation type are derived as in
     * editTemplate.
     */
    private void editAutopay() {
        modulelistener.execute(() -> {
            MenuItem menuItem = miHolder.getItem(selectedMenuItemId);
            Service s = sHolder.getService(selectedServiceId);
            DTOAccount ac = new DTOAccount();
            String acc1 = null;
            String acc2 = null;
            ArrayList<DTOAttribute> attrs = new ArrayList<>();
            for (InputElement ie : newData.values()) {
                if (ie.getKey().equals("id1")) {
                    acc1 = ie.getValue();
                } else if (ie.getKey().equals("id2")) {
                    acc2 = ie.getValue();
                }
                attrs.add(new DTOAttribute(ie.getKey(), ie.getValue(), ie.getKeyTitle(), ie.getValueTitle()));
            }
            ac.setAccount(acc1);
            ac.setAccount2(acc2);
            ac.setAttributes(attrs);
            ac.setMenuItem(menuItem.getId());
            ac.setService(s.getId());
            DTOSum sum = new DTOSum();
            sum.setOutcome(parseSum(newSum));
            CommissionHolder cHolder = ReferencesHelper.getInstance().getCommissionHolder();
            CommissionInfo commissionInfo = cHolder.getCommissionInfo(menuItem.getCommissionProfile().getId());
            CommissionInfo minCommissionInfo = null;
            CommissionInfo maxCommissionInfo = null;
            if (s.getMinCommissionProfile() != null) {
                minCommissionInfo = cHolder.getCommissionInfo(s.getMinCommissionProfile().getId());
            }
            if (s.getMaxCommissionProfile() != null) {
                maxCommissionInfo = cHolder.getCommissionInfo(s.getMaxCommissionProfile().getId());
            }
            SumResult sumResult = Global.getInstance().calcCommission(sum, commissionInfo, minCommissionInfo, maxCommissionInfo, (short)0);
            sum.setOutcome(sumResult.getOut());
            sum.setCommission(sumResult.getCommission());
            sum.setIncome(sumResult.getOut() + sumResult.getCommission());
            log.debug("sum:" + sum);
            Short ot;
            if (selectedApay != null) {
                ot = selectedApay.getAutoPayment().getTemplate().getOperationType().getId();
            } else {
                if (menuItem.getOperationType() != null) {
                    ot = menuItem.getOperationType().getId();
                } else {
                    MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
                    ot = root.getOperationType().getId();
                }
            }
            // The period string is the interval id, so "3" gives interval 3.
            AutoPaymentInterval interval = new AutoPaymentInterval(Short.parseShort(newPeriod));
            Date dEnd = null;            
            Date dBegin;
            try {
                dBegin = df.parse(newDate);
            } catch (ParseException e) {
                // Date text that does not match dd.MM.yyyy is rethrown as an unchecked exception.
                throw new RuntimeException(e);
            }
            // Along with the account, name and sum, the interval, the hour parsed from newTime,
            // the parsed begin date and a null end date are passed.
            DTOAutoPayment newApay = new DTOAutoPayment(ac, newName, sum, Global.getInstance().getClientDescription().getAccount().getId(), 
                    ot, interval, Short.parseShort(newTime), false, dBegin, dEnd, true);
            if (selectedApay != null) {
                // Edits are addressed by the autopayment's template id, while deleteApay uses the
                // autopayment's own id.
                return Global.getInstance().editAutopay(selectedApay.getAutoPayment().getTemplate().getId(), newApay);
            } else {
                return Global.getInstance().addAutopay(newApay);
            }
        }, t -> {
            modulelistener.endPaymentSession();
            if (selectedApay != null) {
                // Same swap as for templates: the comparator matches the old entry by autopayment
                // id.
                apayStorage.remove(selectedApay);
                apayStorage.add(t);
                selectedApay = t;
                autopayDetails();
            } else {
                autopays();
            }
        }, t -> {
            // The failure is also logged with its stack trace before the message dialog.
            log.error("Error edit/create autopay:" + t.getMessage(), t);
            modulelistener.addDataItem("fail_message", t.getMessage());
            modulelistener.showDialog("login/fail", i -> {
                log.debug("dialog result: " + i);
                // Clearing the form sum makes the retry show the sum screen instead of sending the
                // same amount again straight away.
                sumFromForm = null;
                inputApaySum();
            });
        });
    }

    /**
     * Deletes the selected autopayment by its id and reloads the list. A failure returns to the
     * menu after the dialog.
     */
    private void deleteApay() {
        if (selectedApay != null) {
            modulelistener.execute(() -> {
                return Global.getInstance().removeAutopay(selectedApay.getAutoPayment().getId());
            }, t -> {
                autopays();
            }, t -> {
                modulelistener.addDataItem("fail_message", t.getMessage());
                modulelistener.showDialog("login/fail", i -> {
                    log.debug("dialog result: " + i);
                    menu();
                });
            });
        }
    }

    /**
     * Autopayment counterpart of selectTemplateService, with "createAutopay" as the group mode.
     */
    private void selectApayService() {
        modulelistener.endPaymentSession();
        MenuSelectModule mm = Global.getInstance().getKeeperModule().getMenuSelectModule();
        MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
        if (root != null) {
            mm.setRoot(root);
            mm.setListener(new MenuSelectListener() {
                @Override
                public void onBack() {
                    menu();
                }

                @Override
                public void onExit() {
                    menu();
                }

                @Override
                public void onAction(String action) {
                    menu();
                }

                @Override
                public void onSelect(MenuItem item) {
                    selectedMenuItemId = item.getId();
                    selectedServiceId = item.getService().getId();
                    selectedApay = null;
                    newName = "";
                    newPeriod = "";
                    newTime = "";
                    // newDate is null rather than empty, so the date step puts no preset date on
                    // the screen.
                    newDate = null;
                    newSum = "";
                    newData = null;
                    inputApayName();
                }
            });
            modulelistener.addDataItem("group_mode", "createAutopay");
            mm.start();
        }
    }

    /**
     * Receives the outcome of the template's service form. Every path other than onPay and
     * onRedirect ends the payment session before moving on, and onPay passes the entered values to
     * the sum step.
     */
    class TplFormListener implements AtmInputListener {

        @Override
        public void onBack() {
            log.debug("SERVICE: onBack()");
            endPaymentSession();
            // Back from the form returns to the name step.
            inputTemplateName();
        }

        @Override
        public void onExit() {
            log.debug("SERVICE: onExit()");
            endPaymentSession();
            if (selectedTpl != null) {
                templateDetails();
            } else {
                menu();
            }
        }

        /**
         * Stores the form values and skips the sum screen when the form supplied a sum; 5000
         * becomes "50.00", always with two decimals. Without a sum, the sum screen is shown.
         */
        @Override
        public void onPay(Map<String, InputElement> data, Short serviceId, Integer sum) {
            log.debug("SERVICE: onPay():" + data);
            newData = data;
            modulelistener.removeDataItem("service");
            // Cleared so that inputTemplateSum, if reached, shows its own screen.
            sumFromForm = null;
            if (sum != null) {
                newSum = Integer.toString(sum / 100) + "." + String.format("%02d", sum % 100);
                editTemplate();
            } else {
                inputTemplateSum();
            }
        }

        @Override
        public void onAction(String action) {
            log.debug("onAction: " + action);
            endPaymentSession();
            // Navigation actions from the form leave the wizard for the matching home screen or
            // exit the keeper module. Other action names only end the session.
            switch (action) {
                case "payment":
                    Global.getInstance().getKeeperModule().getHomeModule().payment();
                    break;
                case "transfer":
                    Global.getInstance().getKeeperModule().getHomeModule().transfer();
                    break;
                case "receipt":
                    Global.getInstance().getKeeperModule().getHomeModule().receipt();
                    break;
                case "home":
                    Global.getInstance().getKeeperModule().getHomeModule().home();
                    break;
                case "exit":
                    Global.getInstance().getKeeperModule().exit();
                    break;
            }
        }

        /**
         * Redirects are only logged.
         */
        @Override
        public void onRedirect(int id) {
            log.debug("SERVICE: onRedirect():" + id);
        }
    }

    /**
     * Same role for the autopayment form. It differs in onPay, which keeps the form's sum for the
     * later sum step and continues to the period step.
     */
    class ApayFormListener implements AtmInputListener {

        @Override
        public void onBack() {
            log.debug("SERVICE: onBack()");
            endPaymentSession();
            inputApayName();
        }

        @Override
        public void onExit() {
            log.debug("SERVICE: onExit()");
            endPaymentSession();
            if (selectedApay != null) {
                autopayDetails();
            } else {
                menu();
            }
        }

        @Override
        public void onPay(Map<String, InputElement> data, Short serviceId, Integer sum) {
            log.debug("SERVICE: onPay():" + data);
            newData = data;
            modulelistener.removeDataItem("service");
            // May be null, in which case inputApaySum shows its screen.
            sumFromForm = sum;
            inputApayPeriod();
        }

        @Override
        public void onAction(String action) {
            log.debug("onAction: " + action);
            endPaymentSession();
            switch (action) {
                case "payment":
                    Global.getInstance().getKeeperModule().getHomeModule().payment();
                    break;
                case "transfer":
                    Global.getInstance().getKeeperModule().getHomeModule().transfer();
                    break;
                case "receipt":
                    Global.getInstance().getKeeperModule().getHomeModule().receipt();
                    break;
                case "home":
                    Global.getInstance().getKeeperModule().getHomeModule().home();
                    break;
                case "exit":
                    Global.getInstance().getKeeperModule().exit();
                    break;
            }
        }

        @Override
        public void onRedirect(int id) {
            log.debug("SERVICE: onRedirect():" + id);
        }
    }
}
