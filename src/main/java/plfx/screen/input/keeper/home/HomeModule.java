/*
 * Builds the main screen after login: account balances with a total, the first page of operations
 * within a date range, and handlers that open the payment and receipt menus, the history list,
 * date pickers and repeat payments. The constructor creates the screen listener, a descending-id
 * operation set and a provider whose proxy reads dateFrom and dateTo at each request. onLogin
 * stores the client data and menu roots and sets the range to the current month; home fetches
 * client data itself when none is stored. A picked date goes through
 * LocalDateInputComponent.update, which stores it and calls home to rebuild the screen, and
 * onFinish resets this state for the next session.
 */
package plfx.screen.input.keeper.home;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javafx.scene.control.Control;
import javafx.scene.control.Label;

import org.apache.log4j.Logger;

import plfx.screen.ScreenListener;
import plfx.screen.input.group.InputComponent;
import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.LazyDataProvider;
import plfx.screen.input.keeper.history.HistoryDataProvider;
import plfx.screen.input.keeper.menu.MenuPaymentModule;
import plfx.screen.input.keeper.menu.MenuReceiptModule;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.MathUtils;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.keeper.input.popup.PopupHelper;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.field.date.AbsoluteDateRange;
import ru.softlogic.input.model.field.date.DateField;
import ru.softlogic.keeper.api.model.DTOVHistory;
import ru.softlogic.keeper.api.model.client.domain.DTOClientDescription;
import ru.softlogic.keeper.db.model.ClientAccount;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.OperationAttribute;
import ru.softlogic.keeper.db.model.Service;

/**
 * Главное меню.
 */
public class HomeModule extends KeeperDefaultModule {

    /**
     * One listener is reused for every showing of the home screen and is also given to the date
     * popups.
     */
    private LocalHomeListener homeScreenListener;
    /**
     * Menu roots found in onLogin; when one is null, payment or receipt shows an error dialog
     * instead of opening a menu.
     */
    private MenuItem rootAdd;
    private MenuItem rootPayment;
    private MenuItem rootTransfer;
    /**
     * Null makes home fetch client info again before building the screen.
     */
    private DTOClientDescription clientDescription;
    
    private Set<DTOVHistory> operationsStorage;
    private HistoryDataProvider dataProvider;
    
    /**
     * Range of the history shown here; null until onLogin, and read by the proxy each time it
     * fetches a page.
     */
    private LocalDate dateFrom;
    private LocalDate dateTo;
    /**
     * Formats and parses the dd.MM.yyyy text used by the date pickers.
     */
    private DateTimeFormatter sdf = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public HomeModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        homeScreenListener = new LocalHomeListener(modulelistener, log);
        // newest operations first
        operationsStorage = new TreeSet<>((o1, o2) ->{
            // Same reversed id order as in HistoryModule: higher ids first, and equal ids count as
            // one entry.
            int r = o1.getOperation().getId().compareTo(o2.getOperation().getId());
            return r<0?1:r>0?-1:0;
        });
        
        // Built once per module with portion 10 and refreshHead false. getDataAfter always returns
        // null, so only page requests reach the server, filtered by the current dateFrom and
        // dateTo.
        dataProvider = new HistoryDataProvider(operationsStorage, (short)10, false, new LazyDataProvider.ProxyDataProvider() {
            @Override
            public List getDataAfter(Long lastId, short pageSize) {
                return null;
            }

            @Override
            public List getData(int page, short pageSize) {
                List res = null;
                Collection<DTOVHistory> doHistory = Global.getInstance().doHistory(page, pageSize, dateFrom, dateTo);
                if(doHistory!=null){
                    res = new ArrayList();
                    res.addAll(doHistory);
                }
                return res;
            }
        });
    }
    
    public void onLogin(DTOClientDescription data){
        clientDescription = data;
        rootAdd = Global.getInstance().findMenuRoot("RECEIPT");
        rootPayment = Global.getInstance().findMenuRoot("PAYMENT");
        rootTransfer = Global.getInstance().findMenuRoot("TRANSFER");
        log.debug("ROOT RECEIPT:"+rootAdd);
        log.debug("ROOT PAYMENT:"+rootPayment);
        log.debug("ROOT TRANSFER:"+rootTransfer);
        // Sets the range to the current calendar month: on any day of a 30-day month, from the 1st
        // to the 30th.
        dateFrom = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        dateTo = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth());
    }
    
    @Override
    public void onTimeOut() {
        log.debug("Home onTimeOut()");
        // A timeout logs out with true; the error paths below call logout(false).
        Global.getInstance().getKeeperModule().logout(true);
    }

    @Override
    public void onStart(boolean timeout) {
        home();
        log.debug("started home");
    }



    @Override
    public void onFinish() {
        // Drops the roots and client info, clears the provider and resets the range to the current
        // month, so the next login does not see this session's data.
        rootAdd = null;
        rootPayment = null;
        rootTransfer = null;
        dataProvider.clear();
        dateFrom = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        dateTo = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth());
        clientDescription = null;
    }

    public void home() {
        log.debug("home()");
        setSection("home");
        Map<String, Object> map = new HashMap<String, Object>();
        long totalAccBalance = 0;
        Map<String, Object> accounts = new HashMap();
        List<Map<String, Object>> accList = new ArrayList();
        // If the refresh fails, the method logs out and returns without building the screen.
        if(clientDescription==null) {
            try{
                clientDescription= Global.getInstance().doRefreshClientInfo();
            }catch(Exception ex){
                log.error("Error refresh clietn info", ex);
                Global.getInstance().getKeeperModule().logout(false);
                return;
            }
        }
        // Each account shows balance minus reserve. Example: balance 1000 with reserve 200 and
        // balance 500 with reserve 0 give rows of 800 and 500 and a total of 1300.
        for(ClientAccount a:clientDescription.getAccounts()){
            Map<String, Object> acc = new HashMap();
            acc.put("title", a.getName());
            // Account numbers are sent as an empty string.
            acc.put("number", "");
            acc.put("balance", MathUtils.formatMoney(a.getBalance()-a.getReserve()));
            accList.add(acc);
            totalAccBalance += a.getBalance()-a.getReserve();
        }
        accounts.put("list", accList);
        accounts.put("total", MathUtils.formatMoney(totalAccBalance));
        map.put("clientAccounts", accounts);
        // The provider is cleared before page 0 is requested each time the screen is built, which
        // includes every rebuild after a date change.
        dataProvider.clear();
        List ops = dataProvider.getData(0, (short)10);
        List<DTOVHistory> operations = null;
        if(ops!=null){
            operations = ops; 
        }
        
        DateFormat df = new SimpleDateFormat("d MMMM");
        List<Map<String, Object>> pays = new ArrayList();
        if(operations!=null){
            for(DTOVHistory op:operations){
                Service s = ReferencesHelper.getInstance().getServicesHolder().getService(op.getOperation().getService().getId());
                // Operations whose service is not found in the references are left out of the
                // list.
                if(s!=null){
                    Map<String, Object> pay = new HashMap();   
                    pay.put("title",s.getName());
                    pay.put("date", df.format(op.getOperation().getDateAdd()));
                    pay.put("sum",MathUtils.formatMoney(op.getOperation().getSumOut().intValue()));
                    Boolean st = null;
                    // State code 6 gives true, 8 gives false, and any other code leaves null.
                    if(op.getOperation().getState().shortValue()==6) st = true;
                    else if(op.getOperation().getState().shortValue()==8) st = false;
                    pay.put("state",st);
                    pay.put("object", op);
                    pays.add(pay);
                }
            }
        }
        // The LocalDate values go to the screen as they are; the pickers format them with sdf.
        map.put("dateFrom", dateFrom);
        map.put("dateTo", dateTo);
        map.put("paymentsHistory", pays);
        
        // Notifications are always shown as a count of zero with an empty list.
        map.put("notifyCount", 0);
        List<Map<String, Object>> notifies = new ArrayList();
        map.put("notifies", notifies);
        showOrCreate("home",
                ()->modulelistener.getScreen("keeper/home"),
                null,
                ()->homeScreenListener,
                map);
    }
        
    /**
     * Opens the payment menu at the root found in onLogin; with no root, an error dialog is shown
     * and its callback logs out.
     */
    public void payment(){
        log.debug("payment()");
        if(rootPayment!=null){
            setSection("payment");
            MenuPaymentModule mm = Global.getInstance().getKeeperModule().getMenuPaymentModule();
            mm.setRoot(rootPayment);
            mm.start();
        }else modulelistener.showDialog("system/error", i->Global.getInstance().getKeeperModule().logout(false));
    }
    
    /**
     * Only shows the not-implemented dialog.
     */
    public void transfer(){
        modulelistener.showDialog("system/notimplemented", i->{});
    }
    
    /**
     * Opens the receipt menu at the root found in onLogin; with no root, an error dialog is shown
     * and its callback logs out.
     */
    public void receipt(){
        log.debug("receipt()");
        if(rootAdd!=null){
            setSection("receipt");
            MenuReceiptModule mm = Global.getInstance().getKeeperModule().getMenuReceiptModule();
            mm.setRoot(rootAdd);
            mm.start();
        }else modulelistener.showDialog("system/error", i->Global.getInstance().getKeeperModule().logout(false));
    }
    
    
    /**
     * Logs each attribute of the chosen operation, then passes the whole operation to the payment
     * module's payment method.
     */
    private void repeat(DTOVHistory pay){
        log.debug("pay:"+pay);
        for(OperationAttribute attr:pay.getAttributes()){
            log.debug("--------------");
            log.debug("name:"+attr.getName());
            log.debug("title:"+attr.getTitle());
            log.debug("value:"+attr.getValue());
            log.debug("view:"+attr.getView());
        }
        Global.getInstance().getKeeperModule().getPaymentModule().payment(pay);
    }
    
    /**
     * Routes screen events to the outer module: the receipt, transfer and payment defaults go to
     * the matching methods, and onAction handles the named actions.
     */
    class LocalHomeListener extends KeeperScreenListener implements ScreenListener {

        public LocalHomeListener(AtmAPI modulelistener, Logger log) {
            super(modulelistener, log);
        }
        
        @Override
        protected void onDefaultReceipt(Map<String, Object> data){
            receipt();
        }
        @Override
        protected void onDefaultTransfer(Map<String, Object> data){
            transfer();
        }
        
        @Override
        protected void onDefaultPayment(Map<String, Object> data){
            payment();
        }

        @Override
        protected void onAction(String action, Map<String, Object> data) {
            switch(action){
                case "repeatPayment":{
                    DTOVHistory pay = (DTOVHistory)data.get("object");
                    repeat(pay);
                    break;
                }
                case "showNotify":{
                    // The value under "object" must be an Integer and is only logged.
                    int not = Integer.class.cast(data.get("object"));
                    log.debug("Notify:"+not);
                }break;
                case "accounts": modulelistener.showDialog("system/notimplemented", i->{});break;
                case "notifies": modulelistener.showDialog("system/notimplemented", i->{});break;
                case "paymentStats": modulelistener.showDialog("system/notimplemented", i->{});break;
                // Both date actions share this block. The field id is the action name, and update
                // later switches on that same key.
                case "dateTo": 
                case "dateFrom":{
                    Map<String, Object> context;
                    DateField df = new DateField();
                    df.setId(action);
                    context = new HashMap();
                    // The start picker spans from one year before the current start up to the
                    // current end, and the end picker from the current start up to one year after
                    // the current end; each opens at its current value. Every LocalDate becomes a
                    // Date at local midnight in the system default zone.
                    if("dateFrom".equals(action)){
                        context.put(df.getId(), new InputElement(df.getId(), "Date", sdf.format(dateFrom), df.getFlags()));
                        df.setDateRange(new AbsoluteDateRange(
                                Date.from(dateFrom.minusYears(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                                Date.from(dateTo.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                                Date.from(dateFrom.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())));
                    }else{
                        context.put(df.getId(), new InputElement(df.getId(), "Date", sdf.format(dateTo), df.getFlags()));
                        df.setDateRange(new AbsoluteDateRange(
                                Date.from(dateFrom.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                                Date.from(dateTo.plusYears(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                                Date.from(dateTo.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())));
                    }
                    df.setFormat("dd.MM.yyyy");
                    df.setFormatTitle("dd.MM.yyyy");
                    // A new Label and index 0 are given to the component, whose update applies the
                    // chosen date.
                    InputComponent component = new LocalDateInputComponent(new Label(), df, 0);
                    PopupHelper.showPopup(df, component, context, homeScreenListener,0,0);
                }break;
                // Starts the full history module.
                case "history":
                    Global.getInstance().getKeeperModule().getHistoryModule().start();
                    break;
                    
            }
        }
        
    }
    
/**
 * Minimal input component for the date popups. As an inner class it writes the outer dateFrom or
 * dateTo and rebuilds the home screen.
 */
class LocalDateInputComponent implements InputComponent{
    Control control;
    DateField df;
    int index;
    
    public LocalDateInputComponent(Control control, DateField df, int index){
        this.control = control;
        this.df = df;
        this.index = index;
    }

    /**
     * Always reports valid; the date is not checked here.
     */
    @Override
    public boolean isValid(){return true;}

    @Override
    public void putData(Map<String, Object> map) {log.debug("putData:"+map);}

    @Override
    public void getFocus(){}

    @Override
    public void onLostFocus(){}

    @Override
    public void setWarning(boolean bln) {}

    @Override
    public int getIndex() {return index;}

    /**
     * Reads the element stored under the field id and applies its value to the date named by its
     * key; a missing element or any other key changes nothing. The text is parsed with the
     * dd.MM.yyyy pattern, and text in another shape makes parse throw DateTimeParseException.
     * After either date changes, the provider is cleared and home rebuilds the screen with the new
     * range.
     */
    @Override
    public void update(Map<String, Object> map) {
        log.debug("update:"+map);
        InputElement ie = (InputElement) map.get(df.getId());
        if(ie!=null){
            switch(ie.getKey()){
                case "dateFrom": dateFrom = LocalDate.from(sdf.parse(ie.getValue())); dataProvider.clear(); home(); break;
                case "dateTo": dateTo = LocalDate.from(sdf.parse(ie.getValue())); dataProvider.clear();home(); break;
            }
        }
    }

    @Override
    public Control getControl() {return control;}
 }
}
