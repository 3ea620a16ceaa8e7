/*
 * Runs one payment from start to finish. It begins from a menu item, a history entry or a saved
 * template: it prefills the service form, starts the service input session, then walks the user
 * through a nested cash-source menu and an optional cash-source form. It then builds a DTOPayment,
 * works out the sums through the commission calculation, and submits the payment asynchronously
 * before showing success, check details and template-creation screens. The fields hold the state
 * of the flow in progress, and each entry point and onStart/onFinish clear that state through
 * resetData; `from` records the origin so back() returns to the right screen.
 */
package plfx.screen.input.keeper.payment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.CashSourceHolder;
import plfx.screen.input.keeper.utils.CashSourceMenuHolder;
import plfx.screen.input.keeper.utils.CommissionHolder;
import plfx.screen.input.keeper.utils.MenuItemsHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.ServicesHolder;

import ru.slkf.atm.AtmAPI;
import ru.slkf.atm.AtmInputListener;
import ru.slkf.atm.AtmPaymentListener;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.field.selector.SelectorField;
import ru.softlogic.input.model.field.selector.SelectorItem;
import ru.softlogic.input.model.screen.description.ScreenDescription;
import ru.softlogic.keeper.api.model.DTOAccount;
import ru.softlogic.keeper.api.model.DTOAttribute;
import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.api.model.DTOVHistory;
import ru.softlogic.keeper.api.model.client.domain.DTOClientDescription;
import ru.softlogic.keeper.api.model.commission.CommissionInfo;
import ru.softlogic.keeper.api.model.commission.SumResult;
import ru.softlogic.keeper.api.model.operation.DTOOperationInformation;
import ru.softlogic.keeper.api.model.operation.DTOPayment;
import ru.softlogic.keeper.api.model.template.DTOTemplateInfo;
import ru.softlogic.keeper.db.model.CashSource;
import ru.softlogic.keeper.db.model.CashSourceMenu;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.OperationAttribute;
import ru.softlogic.keeper.db.model.ProcessingPaymentSource;
import ru.softlogic.keeper.db.model.Service;
import ru.softlogic.keeper.db.model.TemplateAttribute;

public class PaymentModule extends KeeperDefaultModule {
	/**
	 * One listener instance is reused for every cash-source menu level, so its stack of levels
	 * lasts across selectCashSource calls until a top-level call clears it.
	 */
	private LocalCashSourceScreenListener cashSourceScreenListener;
	private List<CashSourceMenu> cashSourceMenu;
	/**
	 * Item list taken from the first field of the cash-source screen description when that screen
	 * is built; later calls refill this same list in place.
	 */
	private List<SelectorItem> itemsCashSource;

	private CashSource selectedCashSource;
	/**
	 * The cash source with code KEEPER, resolved once at construction; cash paid in at the
	 * terminal is recorded against it.
	 */
	private CashSource csKeeper;
	private DTOOperationInformation payment; 
	
	/**
	 * Service form input elements delivered by the input session's onPay; createPayment turns them
	 * into account attributes.
	 */
	private Map<String, InputElement> context = new HashMap<>();
	/**
	 * Input elements from the cash-source form plus the cs.sum/cs.sumIn entries; initSum reads
	 * sums from them and turns the rest into system attributes.
	 */
	private Map<String, Object> cashSourceData = new HashMap<>();
	
	private Short operationTypeId;
	private Short commissionProfileId;
	private Short serviceId;
	private Integer menuItemId;
	/**
	 * Sum reported by the service form in onPay, in minor units; may be null.
	 */
	private Integer sumFromForm;
	/**
	 * Outcome sum of the template being paid, used only to prefill a cash-source form.
	 */
	private Integer sumFromTemplate;
	
	private MenuItemsHolder miHolder = ReferencesHelper.getInstance().getMenuItemsHolder();
	private ServicesHolder sHolder = ReferencesHelper.getInstance().getServicesHolder();
	private CashSourceHolder csHolder = ReferencesHelper.getInstance().getCashSourceHolder();
	private CashSourceMenuHolder csmHolder = ReferencesHelper.getInstance().getCashSourceMenuHolder();

	/**
	 * Origin of the flow: 1 for history, 2 for template, anything else for the payment menu;
	 * resetData does not clear it.
	 */
	private int from;
	
	private AtmInputListener inputListener;
	
	public PaymentModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);
        
        // Construction fails with NullPointerException when no KEEPER cash source exists, because
        // TERMINAL payments depend on it.
        csKeeper = csHolder.getItemByCode("KEEPER");
        if (csKeeper == null) throw new NullPointerException("KEEPER cashSource not found");
        
        this.cashSourceScreenListener = new LocalCashSourceScreenListener(modulelistener, log);
	}

	@Override
	public void onStart(boolean timeout) {
		resetData();
	}
	
	private void callPaymentSession(boolean confirm, HashMap<String, InputElement> ieMap, AtmInputListener inputListener) {
		// The client's cash-source menu profile is chosen by the current operation type, and it
		// gives the top-level cash-source menu.
		Integer menuProfileId = Global.getInstance()
							.getClientDescription()
							.getCashSourceMenuProfiles()
							.get(operationTypeId);

		cashSourceMenu = csmHolder.getChildsByMenuProfile(menuProfileId);

		log.debug("cashSourceMenu:" + cashSourceMenu);
		
		// A missing service shows the failure dialog and returns to the origin screen instead of
		// starting the session.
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
			// The confirm flag is true for history and template replays, which arrive with
			// prefilled values, and false for a fresh menu item.
			modulelistener.startPaymentSession(s.getId(), ieMap, inputListener, confirm);
		
		} else {
			modulelistener.addDataItem("fail_message", "Service not found");
			modulelistener.showDialog("login/fail", i -> {
				log.debug("dialog result: " + i);
				back();
	        });
		}
	}
	
	public void payment(DTOVHistory pay) {
		from = 1;
		resetData();
		
		// Sets from before resetData because resetData leaves from untouched, and back() uses it
		// to return to the history screen.
		MenuItem item = miHolder.getItem(pay.getOperation().getMenuItem().getId());
		if (item != null) {
			commissionProfileId = item.getCommissionProfile().getId();
			
			serviceId = pay.getOperation().getService().getId();
			menuItemId = pay.getOperation().getMenuItem().getId();
			operationTypeId = pay.getOperation().getOperationType().getId();
			
			HashMap<String, InputElement> ieMap = new HashMap<>();
			// Rebuilds the history attributes as input elements keyed by name; a repeated name
			// keeps the last value.
			for (OperationAttribute attr : pay.getAttributes()) {
				InputElement ie = new InputElement();
				ie.setKey(attr.getName());
				ie.setKeyTitle(attr.getTitle());
				ie.setValue(attr.getValue());
				ie.setValueTitle(attr.getView());
				ieMap.put(ie.getKey(), ie);
			}
			
			inputListener = new PaymentModuleAtmInputListener();
			callPaymentSession(true, ieMap, inputListener);
		
		} else {
			modulelistener.addDataItem("fail_message", "Menu item not found");
			modulelistener.showDialog("login/fail", i -> {
				log.debug("dialog result: " + i);
				back();
	        });
		}
	}
	
	public void payment(DTOTemplateInfo tpl, Runnable onBackHandler) {
		from = 2;
		resetData();

		MenuItem item = miHolder.getItem(tpl.getTemplate().getMenuItem().getId());
		if (item != null) {
			commissionProfileId = item.getCommissionProfile().getId();
			
			serviceId = tpl.getTemplate().getService().getId();
			menuItemId = tpl.getTemplate().getMenuItem().getId();
			operationTypeId = tpl.getTemplate().getOperationType().getId();

			// The LinkedHashMap keeps the template's attribute order for the prefilled form.
			HashMap<String, InputElement> ieMap = new LinkedHashMap<>();
			for (TemplateAttribute attr : tpl.getAttributes()) {
				InputElement ie = new InputElement();
				ie.setKey(attr.getName());
				ie.setKeyTitle(attr.getTitle());
				ie.setValue(attr.getValue());
				ie.setValueTitle(attr.getView());
				ieMap.put(ie.getKey(), ie);
			}
			
			// The template's outcome sum is kept so inputSum can prefill the cs.sum field of a
			// cash-source form.
			sumFromTemplate = tpl.getSum().getOutcome();
			inputListener = new PaymentModuleAtmInputListener(onBackHandler);
			callPaymentSession(true, ieMap, inputListener);
		
		} else {
			modulelistener.addDataItem("fail_message", "Menu item not found");
			// On a missing menu item the caller's handler runs instead of back(), so control
			// returns where the caller chose.
			modulelistener.showDialog("login/fail", i -> {
				log.debug("dialog result: " + i);
				onBackHandler.run();
	        });
		}
	}	
	
	public void payment(MenuItem it) {
		from = 0;
		resetData();
		
		MenuItem item = miHolder.getItem(it.getId());
		if (item != null) {
			commissionProfileId = item.getCommissionProfile().getId();
			
			serviceId = item.getService().getId();
			menuItemId = item.getId();
			
			// Items without their own operation type take the operation type of the PAYMENT menu
			// root.
			if (item.getOperationType() != null) {
				operationTypeId = item.getOperationType().getId();
			} else {
				MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
				operationTypeId = root.getOperationType().getId();
			}
			
			inputListener = new PaymentModuleAtmInputListener();
			// A fresh payment starts with no prefilled fields and no confirmation.
			callPaymentSession(false, new HashMap<>(), inputListener);
		} else {
			modulelistener.addDataItem("fail_message", "Menu item not found");
			modulelistener.showDialog("login/fail", i -> {
				log.debug("dialog result: " + i);
				back();
	        });
		}
	}
	
	/**
	 * Clears per-payment data only; operationTypeId, commissionProfileId, menuItemId,
	 * cashSourceMenu and from keep their values until an entry point overwrites them.
	 */
	private void resetData() {
		payment = null;
		selectedCashSource = null;
		
		serviceId = null;
		sumFromForm = null;
		sumFromTemplate = null;
		
		context.clear();
		cashSourceData.clear();
		
		inputListener = null;
	}
	

	@Override
	public void onFinish() {
		resetData();
	}

	private void exit() {
		Global.getInstance().getKeeperModule().exit();
	}

	@Override
	public void onTimeOut() {
		exit();
	}
	
	private void back() {
		// Ends the input session before clearing state, then opens the screen that matches from.
		modulelistener.endPaymentSession();
		
		resetData();
		
		if (from == 1)
			Global.getInstance().getKeeperModule().getHistoryModule().start();
		else if (from == 2)
			Global.getInstance().getKeeperModule().getTemplateModule().start();
		else
			Global.getInstance().getKeeperModule().getMenuPaymentModule().menu();
		
	}
	
    /**
     * Converts minor units to text, adding two decimals only when there is a remainder: 12345
     * gives "123.45", 1205 gives "12.05", 12300 gives "123".
     */
    private String formatSum(int sum) {
    	String s = Integer.toString(sum / 100);
    	
    	if ((sum % 100) > 0) 
    		s += "." + String.format("%02d", sum % 100);
    	return s;
    }

    /**
     * Reverse of formatSum; rounding absorbs binary error, since "1.15" times 100 is 114.999… as a
     * double and rounds to 115; text that is not a number throws NumberFormatException.
     */
    private int parseSum(String s) {
    	return (int) Math.round(Double.parseDouble(s) * 100);
    }
    
    /**
     * Ввод суммы для наличного и не наличного платежа
     */
    private void inputSum() {
    	// TERMINAL skips any form, because createPayment takes the amount as cash through
    	// receiptKeeper.
    	if ("TERMINAL".equals(selectedCashSource.getCode())) {
    		// Внесение наличных
			createPayment();
    		
    	} else if ((sumFromForm != null) && "KEEPER".equals(selectedCashSource.getCode())){
    		// С Кипера оплата
    		InputElement ie = new InputElement("cs.sum", "sum", formatSum(sumFromForm));
    		cashSourceData.put("cs.sum", ie);
    		createPayment();
        	
    	} else {
	        Map<String, Object> ieMap = new HashMap<>();
	        // A template sum prefills the cash-source form's cs.sum field so the user sees the
	        // template amount.
	        if (sumFromTemplate != null)
	        	ieMap.put("cs.sum", new InputElement("cs.sum", "sum", formatSum(sumFromTemplate)));
	        
			// Each cash-source code gets its own cached screen key and a form description under
			// forms/cashsource/ named after the code in lower case.
			showOrCreate("inputSum" + selectedCashSource.getCode(), 
					() -> modulelistener.getScreen("group"), 
					() -> modulelistener.getScreenDescription("forms/cashsource/" + selectedCashSource.getCode().toLowerCase()),
					() -> new KeeperScreenListener(modulelistener, log) {
						@Override
						protected void onAction(String action, Map<String, Object> data) {
							switch (action) {
							case "next":
								cashSourceData.putAll(data);
								createPayment();
								break;
								
							case "prev":
								// Going back from the form reopens the top-level cash-source menu,
								// which also clears the level stack.
								selectCashSource(cashSourceMenu);
								break;
								
							default: break;
							}
						}
					}, ieMap);
    	}
    }
    
    /**
     * Asks for a template name after a successful payment; prev returns to the success screen.
     */
    private void inputTemplateName() {
		showOrCreate("inputName", 
						() -> modulelistener.getScreen("group"), 
						() -> modulelistener.getScreenDescription("forms/tplname"),
						() -> new KeeperScreenListener(modulelistener, log) {
							@Override
							protected void onAction(String action, Map<String, Object> data) {
								switch (action) {
								case "next":
									createTemplate(data);
									break;
									
								case "prev":
									successPayment();
									break;
									
								default: break;
								}
							}
						});
    }
    
    private void selectCashSource(List<CashSourceMenu> csml) {
    	List<SelectorItem> list = new ArrayList<>(); 
    	for (CashSourceMenu csm : csml) {
    		boolean enable = true;
    		// Entries without a cash source are submenus and stay enabled; leaf entries are
    		// enabled only for KEEPER or TERMINAL.
    		if (csm.getCashSource() != null) {
    			CashSource cashSource = csHolder.getItem(csm.getCashSource().getId());
    			enable = cashSource.getCode().equals("KEEPER") || cashSource.getCode().equals("TERMINAL");
    		}
			SelectorItem item = new SelectorItem(csm.getName(), csm.getName());
			Map<String, Object> d = new HashMap<>();
			// The menu entry travels as custom data under "csm"; LocalCashSourceScreenListener
			// reads it back when the user picks the item.
			d.put("csm", csm);
			item.setCustomData(d);
			item.setEnable(enable);
			list.add(item);
        }
    	// Refills the list already held by the screen description so an existing screen shows this
    	// level's items.
    	if (itemsCashSource != null) {
    		itemsCashSource.clear();
    		itemsCashSource.addAll(list);
    	}
    	
    	// Reference equality marks the top-level menu: the stack is cleared and then the top level
    	// is pushed, so the top of the stack is always the level on screen.
    	if (csml == cashSourceMenu)
    		cashSourceScreenListener.init(null);
    	
    	cashSourceScreenListener.init(csml);
    	
    	showOrCreate("selectCashSource", 
    			() -> modulelistener.getScreen("keeper/selector/cashsource"), 
    			() -> {
					// Runs when the screen description is built; it captures the selector field's
					// item list into itemsCashSource so later calls can refill it.
					ScreenDescription sd = modulelistener.getScreenDescription("forms/cashsource");
					SelectorField f = (SelectorField) sd.getSequence().getFields().get(0);
					itemsCashSource = f.getItems();
					itemsCashSource.clear();
					itemsCashSource.addAll(list);
    				return sd;
    			},
    			() -> cashSourceScreenListener);
    }
    
    /**
     * Screen after a successful payment, offering check details, template creation and return to
     * the origin screen.
     */
    private void successPayment() {
		showOrCreate("successPayment",
						() -> modulelistener.getScreen("keeper/success/payment"), 
						null,
						() -> new KeeperScreenListener(modulelistener, log) {
							@Override
							protected void onAction(String action, Map<String, Object> data) {
								switch (action) {
								case "details":
									showDetails();
									break;
									
								case "createTemplate":
									inputTemplateName();
									break;
									
								case "createAutopay":
									// not done
									break;
									
								case "back":
									PaymentModule.this.back();
									break;
									
								default: break;
								}
							}
						});
    }
    
    private void showDetails() {
        Map<String, Object> map = new HashMap<>();
        
        // Relies on payment having been set by doPayment's success callback.
        map.put("check", payment.getCheck());
        
		showOrCreate("successDetails", 
						() -> modulelistener.getScreen("keeper/success/details"), 
		    			null,
		    			() -> new KeeperScreenListener(modulelistener, log) {
							@Override
							protected void onAction(String action, Map<String, Object> data) {
								switch (action) {
								case "back":
									successPayment();
									break;
									
								default: break;
								}
							}
						}, map);
    }
    
    /**
     * createTemplate
     * 
     * create tpl and redirect to TemplateModule
     * 
     * @param data
     * @throws NumberFormatException
     */
	protected void createTemplate(Map<String, Object> data) throws NumberFormatException {
		// A missing tpl.name entry makes the call do nothing.
		InputElement name = (InputElement)data.get("tpl.name");
		
		if (name != null) {
			// The template is created from the operation id of the completed payment; a true
			// result opens the template list, false leaves the screen as is, and an error shows a
			// dialog and then the list.
			modulelistener.execute(() -> 
							Global.getInstance().createTemplate(payment.getOperation().getId(), name.getValue()), 
							t -> {
								if (t) Global.getInstance().getKeeperModule().getTemplateModule().templates();								
							},
							e -> modulelistener.showDialog("system/error", 
									i -> Global.getInstance().getKeeperModule().getTemplateModule().templates()));
		}
	}

    /**
     * initSum 
     * 	  1) expandSum              
     *    2) calcCommission
     * 
     * @param pay
     * @param ps
     */
	private void initSum(DTOPayment pay, ProcessingPaymentSource ps) {
        // Changes the DTOSum of pay in place; both createPayment and the cash-receipt callback
        // call this before doPayment.
        DTOSum sum = pay.getSum();
        
        ArrayList<DTOAttribute> sattrs = new ArrayList<>();
        
        log.debug("cashSourceData: " + cashSourceData);
        
        // Every value must be an InputElement; cs.sum sets the outcome, cs.sumIn the income, and
        // any other key becomes a system attribute.
        for (Object ob : cashSourceData.values()) {
        	InputElement ie = (InputElement) ob;
        	
        	if (ie.getKey().equals("cs.sum")) 
        		sum.setOutcome(parseSum(ie.getValue()));
        	else if (ie.getKey().equals("cs.sumIn")) 
        		sum.setIncome(parseSum(ie.getValue()));
        	else 
        		sattrs.add(new DTOAttribute(ie.getKey(), ie.getValue(), ie.getKeyTitle(), ie.getValueTitle()));
        }
        
        // An empty list is sent as null rather than as an empty attribute list.
        pay.setSystemAttributes(sattrs.isEmpty() ? null : sattrs);
                
        Service s = sHolder.getService(serviceId);
        
        CommissionHolder cHolder = ReferencesHelper.getInstance().getCommissionHolder();
        CommissionInfo commissionInfo = cHolder.getCommissionInfo(commissionProfileId);
        
        CommissionInfo minCommissionInfo = null;
        CommissionInfo maxCommissionInfo = null;
        // Min and max commission profiles come from the service and are optional; null is passed
        // when absent.
        if (s.getMinCommissionProfile() != null) 
        	minCommissionInfo = cHolder.getCommissionInfo(s.getMinCommissionProfile().getId());        
        if (s.getMaxCommissionProfile() != null) 
        	maxCommissionInfo = cHolder.getCommissionInfo(s.getMaxCommissionProfile().getId());

        log.debug("sum:" + sum);
        log.debug("commissionInfo:" + commissionInfo);
        log.debug("minCommissionInfo:" + minCommissionInfo);
        log.debug("maxCommissionInfo:" + maxCommissionInfo);
        
        // The processing payment source id is passed to the calculation along with the sums and
        // profiles.
        SumResult sumResult = Global.getInstance().calcCommission(sum, commissionInfo, minCommissionInfo, maxCommissionInfo, ps.getId());

        sum.setOutcome(sumResult.getOut());
        sum.setCommission(sumResult.getCommission());
        // Income is rebuilt as outcome plus commission: an outcome of 10000 with commission 150
        // gives income 10150.
        sum.setIncome(sumResult.getOut() + sumResult.getCommission());        

        log.debug("sum:" + sum);
	}
	
	protected void createPayment() {
	    DTOPayment pay = new DTOPayment();
	    
	    DTOAccount ac = new DTOAccount();
	    
	    String acc1 = null;
	    String acc2 = null;
	    
	    ArrayList<DTOAttribute> attrs = new ArrayList<>();
	    // id1 and id2 become the primary and secondary account, and they are still added as
	    // attributes like every other field.
	    for (InputElement ie : this.context.values()) {
	        if (ie.getKey().equals("id1")) 
	        	acc1 = ie.getValue();
	        else if (ie.getKey().equals("id2")) 
	        	acc2 = ie.getValue();
	        
	        attrs.add(new DTOAttribute(ie.getKey(), ie.getValue(), ie.getKeyTitle(), ie.getValueTitle()));
	    }
	    
	    ac.setAccount(acc1);
	    ac.setAccount2(acc2);
	    ac.setAttributes(attrs);
	    ac.setMenuItem(menuItemId);
	    ac.setService(serviceId);
	    pay.setAccount(ac);
	    
	    DTOSum sum = new DTOSum();
	    pay.setSum(sum);
	    
	    // For TERMINAL the payment is booked against the KEEPER cash source, and the sums wait
	    // until cash is received.
	    if (selectedCashSource.getCode().equals("TERMINAL")) {
	        // Внесение наличных
	    	pay.setCashSource(csKeeper.getId());	    	
	    } else {
	        pay.setCashSource(selectedCashSource.getId());
	        
	        initSum(pay, selectedCashSource.getProcessingPaymentSource());	        
	    }
		
	    DTOClientDescription clientDescription = Global.getInstance().getClientDescription();
	    pay.setClientAccount(clientDescription.getAccount().getId());
	    pay.setOperationType(operationTypeId);
	    pay.setCommissionProfile(commissionProfileId);

	    int operationNumber;
		try {
			// A sequence failure shows the failure dialog and returns to the origin without
			// submitting anything.
			operationNumber = ReferencesHelper.getInstance().getSequence();
		} catch (IOException ex) {
			log.error("Sequence error:" + ex.getMessage(), ex); 
			modulelistener.addDataItem("fail_message", ex.getMessage());
			modulelistener.showDialog("login/fail", i -> back());
			return;
		}
		
		pay.setOperationNumber(operationNumber);
		
		if (selectedCashSource.getCode().equals("TERMINAL")) {
			// Внесение наличных для оплату
			
			String login = Global.getInstance().getClientDescription().getClient().getLogin();
			
			// Cash intake is asked to collect the form sum; the payment is submitted only from
			// onPay once cash is received.
			modulelistener.receiptKeeper(null,
										 login, 
										 sumFromForm,
										 new LocalAtmPaymentListener(modulelistener, log){							
											public void onPay(int sumOutcome) {
												log.debug("-------------------------------------------------");
												log.debug("receiptKeeper AtmPaymentListener.onPay()");
												log.debug("Cash sumOut:" + sumOutcome);
												
												// With a form sum the outcome is fixed to it;
												// without one the inserted cash becomes the income
												// and the commission calculation works from it.
												if (sumFromForm != null) {
													InputElement ie = new InputElement("cs.sum", null, formatSum(sumFromForm));
													cashSourceData.put("cs.sum", ie);
												} else {
													InputElement ie = new InputElement("cs.sumIn", null, formatSum(sumOutcome));
													cashSourceData.put("cs.sumIn", ie);													
												}
												
												// Sums are worked out with KEEPER's processing
												// payment source, since the payment is booked
												// against KEEPER.
												initSum(pay, csKeeper.getProcessingPaymentSource());
												
												doPayment(pay);
											}
										 });
		} else {
			doPayment(pay);
		}
	}

	private void doPayment(DTOPayment pay) {
	    log.debug("pay:" + pay);
	    // Runs the payment call through modulelistener.execute with separate success and failure
	    // callbacks.
	    modulelistener.execute(() -> Global.getInstance().doPayment(pay), 
	    					   t -> { 
	    							// The stored result feeds showDetails (check) and
	    							// createTemplate (operation id).
	    							payment = t;
	    							log.debug("payment:" + payment);
	    							// Calls the home module's onLogin with null after a successful
	    							// payment, before the success screen is shown.
	    							Global.getInstance().getKeeperModule().getHomeModule().onLogin(null);
	    							successPayment();
    					   		}, 
					           e -> {
					        	  log.error("Payment error:" + e.getMessage(), e); 
		                          modulelistener.addDataItem("fail_message", e.getMessage());
		                          // Any failure shows its message and then returns to the origin
		                          // screen through back().
		                          modulelistener.showDialog("login/fail", i -> back());
					           });
	}
	
	/**
	 * Handles picks and back presses on the cash-source selector across nested menu levels.
	 */
	class LocalCashSourceScreenListener extends KeeperScreenListener {
		/**
		 * Menu levels from the top level down to the level on screen; selectCashSource pushes each
		 * level it shows.
		 */
		private final Stack<List<CashSourceMenu>> stack = new Stack<>();
		
		public LocalCashSourceScreenListener(AtmAPI modulelistener, Logger log) {
			super(modulelistener, log);
		}
    	
    	/**
    	 * Null clears the stack; any other list is pushed as the new current level.
    	 */
    	public void init(List<CashSourceMenu> current) {
    		if (current == null)
    			stack.clear();
    		else
    			stack.push(current);
    	}
    	
    	@Override
		protected void onAction(String action, Map<String, Object> data) {
			switch (action) {
			case "next":
				CashSourceMenu csm = (CashSourceMenu)data.get("csm");
				log.debug("onAction():" + csm.getName());			
				// A leaf entry picks its cash source and moves on to sum entry; a submenu entry
				// shows its children as a new level.
				if (csm.getCashSource() != null) {
					selectedCashSource = csHolder.getItem(csm.getCashSource().getId());
					inputSum();
				} else {
					List<CashSourceMenu> childs = csmHolder.getChilds(csm.getId());
					log.debug("childs:" + childs);
					selectCashSource(childs);
				}
				
				break;
			case "prev":
				log.debug("onAction(): prev" + stack);
				
				// the top of the stack is the current menu level
				if (!stack.isEmpty()) stack.pop();	

				if (!stack.isEmpty()) {
					List<CashSourceMenu> l = stack.pop();
					log.debug("list:" + l);
					selectCashSource(l);
				} else {
					// With no parent level, control returns to the service input module with the
					// service data item restored.
					Service s = sHolder.getService(serviceId);
					modulelistener.addDataItem("service", s);
					modulelistener.restoreInputModule(inputListener);
				}
				break;
				
			default: break;
			}
		}

    	 
	}
	
	/**
	 * Receives cash-intake events; concrete subclasses supply onPay(int), as createPayment does.
	 */
	abstract class LocalAtmPaymentListener extends KeeperScreenListener implements AtmPaymentListener {
		Runnable onPay;
		
		public LocalAtmPaymentListener(AtmAPI modulelistener, Logger log) {
			super(modulelistener, log);
		}
		
		@Override
		public void onBack() {
			log.debug("onBack()");
			// Backing out of cash intake abandons the payment and returns to the origin screen.
			PaymentModule.this.back();
		}

		@Override
		public void onExit() {
			log.debug("onExit()");
			onDefaultExit(null);
		}

		@Override
		public void onAction(String action) {
			// Forwards to KeeperScreenListener's three-argument onAction with no data and an empty
			// callback.
			onAction(action, null, () -> {});
		}

		@Override
		protected void onAction(String action, Map<String, Object> data) {
			log.debug("onAction():" + action);
		}
	}
	
	/**
	 * Receives events from the service input session started by callPaymentSession.
	 */
	public class PaymentModuleAtmInputListener implements AtmInputListener {
		private final Runnable onBackHandler;
		
		public PaymentModuleAtmInputListener() {
			this.onBackHandler = null;
		}
		
		public PaymentModuleAtmInputListener(Runnable onBackHandler) {
			this.onBackHandler = onBackHandler;
		}
		
		@Override
		public void onBack() {
			log.debug("SERVICE: onBack()");
			modulelistener.removeDataItem("service");
			
			// Only the template flow passes a handler; the other flows go back to their origin.
			if (onBackHandler != null)
				onBackHandler.run();
			else
				back();
		}

		@Override
		public void onExit() {
			log.debug("SERVICE: onExit()");
			modulelistener.removeDataItem("service");
			// Exit always returns to the origin screen, even when a back handler was given.
			back();
		}

		@Override
		public void onPay(Map<String, InputElement> data, Short sid, Integer sum) {
			log.debug("SERVICE: onPay():" + data);
			
			// A non-null sid means the service changed within the session, so the service, menu
			// item, commission profile, operation type and top-level cash-source menu are all
			// recomputed.
			if (sid != null) {
				log.debug("SERVICE change: " + sid);
				
				MenuItem item = miHolder.findByServiceId(sid);
				if (item != null) {
					commissionProfileId = item.getCommissionProfile().getId();
					
					serviceId = sid;
					menuItemId = item.getId();
					
					if (item.getOperationType() != null) {
						operationTypeId = item.getOperationType().getId();
					} else {
						MenuItem root = Global.getInstance().findMenuRoot("PAYMENT");
						operationTypeId = root.getOperationType().getId();
					}
					
					Integer menuProfileId = Global.getInstance()
										.getClientDescription()
										.getCashSourceMenuProfiles()
										.get(operationTypeId);			
					
					cashSourceMenu = csmHolder.getChildsByMenuProfile(menuProfileId); 
					
					log.debug("cashSourceMenu:" + cashSourceMenu);
				} else {
					modulelistener.addDataItem("fail_message", "Menu item not found");
					modulelistener.showDialog("login/fail", i -> {
						log.debug("dialog result: " + i);
						back();
			        });
					
					// Stops here so no cash-source menu is shown after the failure dialog.
					return;
				}
			}
			
			// The form sum may be null; inputSum and the cash-receipt callback handle both cases.
			sumFromForm = sum; 
			log.debug("sumFromForm:" + sumFromForm);			
			
			// Replaces earlier form data so a repeated onPay does not mix in stale fields.
			context.clear();
			context.putAll(data);
			
			selectCashSource(cashSourceMenu);
		}

		@Override
		public void onAction(String action) {
			log.debug("onAction: " + action);
			// Navigation to other home sections; unknown actions are ignored.
			switch (action) {
	            case "payment": Global.getInstance().getKeeperModule().getHomeModule().payment(); break;
	            case "transfer": Global.getInstance().getKeeperModule().getHomeModule().transfer(); break;
	            case "receipt": Global.getInstance().getKeeperModule().getHomeModule().receipt(); break;
	            case "home": Global.getInstance().getKeeperModule().getHomeModule().home(); break;
	            case "exit": Global.getInstance().getKeeperModule().exit(); break;
	        }
		}

		@Override
		public void onRedirect(int id) {
			// Redirects are only logged.
			log.debug("SERVICE: onRedirect():" + id);
		}	
	}
}
