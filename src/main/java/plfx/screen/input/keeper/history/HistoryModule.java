/*
 * Shows a paged list of past payments and lets the user repeat one. onStart builds a set ordered
 * by descending operation id and a provider that fetches pages through Global, then list turns a
 * page into row maps for the "paymentsHistory" screen. That screen's listener calls list again for
 * paging and repeat for a chosen row. The fields page, pageSize and operations carry state between
 * these calls, and onFinish drops the set and provider so the next onStart rebuilds them.
 */
package plfx.screen.input.keeper.history;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.LazyDataProvider;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.MathUtils;
import plfx.screen.input.keeper.utils.ReferencesHelper;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.keeper.api.model.DTOVHistory;
import ru.softlogic.keeper.db.model.OperationAttribute;
import ru.softlogic.keeper.db.model.Service;

public class HistoryModule extends KeeperDefaultModule{

    /**
     * The set handed to the provider, ordered by the comparator built in onStart.
     */
    private Set<DTOVHistory> operationsStorage;
    /**
     * Last page returned non-null; it is kept when a paging request returns null, so the screen
     * redraws the previous rows.
     */
    private List<DTOVHistory> operations;
    private HistoryDataProvider dataProvider;
    /**
     * Stays -1 until the screen sends a "pageSize" value with a paging action; until then requests
     * use 10.
     */
    private short pageSize = -1;
    /**
     * Zero-based page now on screen; list changes it only when the requested page comes back
     * non-null.
     */
    private int page;

    public HistoryModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
    }

    @Override
    public void onStart(boolean timeout) {
        setSection("payment");
        // newest operations first
        if (operationsStorage == null) operationsStorage = new TreeSet<>((o1, o2) ->{
            // Reversed comparison: ids 5 and 9 give 1, so 9 sorts first. Equal ids give 0, so the
            // set holds one entry per operation id.
            int r = o1.getOperation().getId().compareTo(o2.getOperation().getId());
            return r<0?1:r>0?-1:0;
                });
        if (dataProvider == null) {
            // Portion 10 with refreshHead true. getDataAfter passes lastId to doHistoryLast, and
            // getData passes the page to doHistory with null dates, so this list is not limited to
            // a date range.
            dataProvider = new HistoryDataProvider(operationsStorage, (short)10, true,
                    new LazyDataProvider.ProxyDataProvider() {
                        @Override
                        public List getDataAfter(Long lastId, short pageSize) {
                            List res = null;
                            Collection<DTOVHistory> doHistoryLast = Global.getInstance().doHistoryLast(lastId, pageSize);
                            // A null server result is returned as null rather than as an empty
                            // list; list treats null as no such page.
                            if(doHistoryLast!=null){
                                res = new ArrayList();
                                res.addAll(doHistoryLast);
                            }
                            return res;
                        }

                        @Override
                        public List getData(int page, short pageSize) {
                            List res = null;
                            Collection<DTOVHistory> doHistory = Global.getInstance().doHistory(page, pageSize, null, null);
                            if(doHistory!=null){
                                res = new ArrayList();
                                res.addAll(doHistory);
                            }
                            return res;

                        }
                    });
        }

        // Page -1 with shift 0 requests page -1; if data comes back, the p<0 branch sets page to
        // 0, so the screen opens with Previous disabled.
        page = 0;
        list(-1, 0);
    }

    @Override
    public void onFinish() {
        // With both null, the next onStart builds a new set and provider instead of reusing this
        // visit's data.
        operationsStorage = null;
        dataProvider = null;
    }
    
    /**
     * Used on timeout to hand control to the home module.
     */
    private void exit(){
        Global.getInstance().getKeeperModule().getHomeModule().start();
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

    @Override
    public void onTimeOut() {
        exit();
    }
    
    /**
     * Requests page p+shift and, only if data comes back, makes it current and requests the page
     * after it to set Next. Example: on page 2, Next calls list(2,1); page 3 is fetched, page
     * becomes 3 and page 4 is requested, and a null page 4 disables Next. If page 3 itself is
     * null, page stays 2, the old rows stay and Next is disabled.
     */
    private void list(int p, int shift){
        Map<String, Object> map = new HashMap<>();
        List ops = dataProvider.getData(p+shift, pageSize>0?pageSize:(short)10);
        boolean nextDisable = true;
        if(ops!=null){
            if (p>=0) 
                page = p+shift;
            else 
                page = 0;
            nextDisable = dataProvider.getData(page+1, pageSize>0?pageSize:(short)10)==null;
            operations = ops;
        }
        
        // Previous is disabled only on page 0.
        map.put("prevDisable", page==0);
        map.put("nextDisable", nextDisable);
        
        DateFormat df = new SimpleDateFormat("d MMMM");
        List<Map<String, Object>> pays = new ArrayList();
        if(operations!=null){
            // Each row map holds the service name, the add date as day and month name, the
            // formatted sumOut, a state flag, and the operation under "object" for repeatPayment.
            for(DTOVHistory op:operations){
                Service s = ReferencesHelper.getInstance().getServicesHolder().getService(op.getOperation().getService().getId());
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
        map.put("paymentsHistory", pays);
        // The listener's actions lead back into list for paging and into repeat for a chosen row.
        showOrCreate("paymentsHistory",
                ()->modulelistener.getScreen("keeper/history"),
                null,
                ()->new KeeperScreenListener(modulelistener, log){
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch(action){
                            case "repeatPayment":{DTOVHistory pay = (DTOVHistory)data.get("object");repeat(pay);}break;
                            case "prevPage":
                                // pageSize is taken from the action data once; after it is set,
                                // later values are ignored. A value that is not a Short makes
                                // Short.class.cast throw ClassCastException.
                                if(pageSize==(short)-1){
                                    Short ps = Short.class.cast(data.get("pageSize"));
                                    if(ps!=null)pageSize = ps;
                                }
                                // Moves back only from page 1 or later, so page 0 never requests
                                // page -1 from here.
                                if(page>0) list(page, -1);
                            break;
                            case "nextPage":
                                if(pageSize==(short)-1){
                                    Short ps = Short.class.cast(data.get("pageSize"));
                                    if(ps!=null)pageSize = ps;
                                }
                                // There is no upper check here; list keeps the page unchanged when
                                // the next page is null.
                                list(page,1);
                            break;
                            case "back":onDefaultHome(data);break;
                        }
                    }
                },
                map); 
    }

    
}
