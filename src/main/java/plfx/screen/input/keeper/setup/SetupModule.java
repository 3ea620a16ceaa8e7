/*
 * Runs the account setup section: a menu leads to flows for editing personal data, changing the
 * login or payment password, changing the phone number with SMS codes, editing notification
 * subscriptions and choosing the login type. Each flow loads current values from Global or the
 * client description into the string fields, shows a form prefilled from a map of InputElement
 * values keyed by the ATTR_ ids, and reads the values back when the listener receives "next". The
 * matching update method then sends the values through modulelistener.execute and shows a result
 * dialog, so an update must follow its own input step, which fills the fields it reads. Errors go
 * through onException, which picks a dialog by exception type; the PIN flows use its callback to
 * either return to the menu or reopen the PIN screen. A successful phone or login password change
 * ends in logout instead of the menu.
 */
package plfx.screen.input.keeper.setup;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.Global;
import plfx.screen.input.keeper.module.KeeperDefaultModule;
import plfx.screen.input.keeper.module.KeeperMenuListener;
import plfx.screen.input.keeper.module.KeeperScreenListener;
import plfx.screen.input.keeper.utils.LoginTypeHolder;
import plfx.screen.input.keeper.utils.MessageTypeHolder;
import plfx.screen.input.keeper.utils.ReferencesHelper;

import ru.slkf.atm.AtmAPI;
import ru.softlogic.input.model.InputElement;
import ru.softlogic.input.model.field.IdentityField;
import ru.softlogic.input.model.field.checkbox.CheckBoxField;
import ru.softlogic.input.model.field.selector.SelectorField;
import ru.softlogic.input.model.field.selector.SelectorItem;
import ru.softlogic.input.model.field.selector.StaticStore;
import ru.softlogic.input.model.screen.description.ScreenDescription;
import ru.softlogic.keeper.api.model.options.domain.DTOPrivate;
import ru.softlogic.keeper.api.model.options.domain.DTOSubscribeOne;
import ru.softlogic.keeper.api.model.pin.DTOPin;
import ru.softlogic.keeper.db.model.MessageType;
import ru.softlogic.smartkeeper.api.exception.KeeperApiException;

/**
 * Setup section module; the screen flow is driven by showOrCreate, modulelistener and log
 * inherited from KeeperDefaultModule.
 */
public class SetupModule extends KeeperDefaultModule {

    /**
     * Field ids of the setup forms; each is used both as the key of a prefill InputElement and as
     * the key for reading the entered value back from the data map passed to onAction.
     */
    private static final String ATTR_FAMILY = "person.family";
    private static final String ATTR_NAME = "person.name";
    private static final String ATTR_SNAME = "person.sname";
    private static final String ATTR_BIRTHDAY = "person.birthday";
    private static final String ATTR_SEX = "person.sex";
    private static final String ATTR_PASSPORT_NUMBER = "passport.number";
    private static final String ATTR_PASSPORT_ISSUER = "passport.issuer";
    private static final String ATTR_PASSPORT_DATE = "passport.date";
    private static final String ATTR_PASSPORT_ADDRESS = "passport.address";

    private static final String ATTR_EMAIL = "notify.email";
    private static final String ATTR_PHONE_FLAG = "notify.phone.flag";
    private static final String ATTR_EMAIL_FLAG = "notify.email.flag";

    private static final String ATTR_PHONE = "phone.number";
    private static final String ATTR_SECRET = "secret";
    private static final String ATTR_SMS_PIN1 = "sms.pin1";
    private static final String ATTR_SMS_PIN2 = "sms.pin2";

    private static final String ATTR_OLD_PASSWORD = "password.old";
    private static final String ATTR_NEW_PASSWORD = "password.new";
    private static final String ATTR_NEW_PASSWORD2 = "password.new2";

    private static final String ATTR_PASSWORD_TYPE = "password.type";

    private static final String ATTR_AUTH_TYPE = "auth.type";


    /**
     * Working copies of the form values as strings; a flow's start method fills them, the form
     * listener overwrites them on "next", and the update method converts them for the server call.
     */
    private String personLastName;
    private String personFirstName;
    private String personMiddleName;
    private String personBirth;
    private String personSex;
    private String passportNumber;
    private String passportIssuer;
    private String passportDate;
    private String passportAddress;

    private String emailAddress;
    private String phoneFlag;
    private String emailFlag;

    private String phoneNumber;
    private String secret;
    private String phoneSmsPin1;
    private String phoneSmsPin2;

    private String passwordOld;
    private String passwordNew;
    private String passwordNew2;

    private String passwordType;

    private String authType;

    /**
     * Loaded by personalInfo and changed in place by updatePersonInfo before it is sent back, so
     * other DTO fields not shown on the form keep their loaded values.
     */
    private DTOPrivate privateData;

    /**
     * Holds the DTOPin from the latest phone or password change request; its id confirms the
     * entered codes, and the same object redisplays the PIN screen after a recoverable error.
     */
    private DTOPin pin;
    /**
     * Description of the notification form, kept so its checkbox fields can be located.
     */
    private ScreenDescription notifySD;

    /**
     * Editable subscriptions split by message type; notification() clears and refills both lists
     * on every visit, and updateSubscribe sends them back with the new selection.
     */
    private List<DTOSubscribeOne> subscribesSMS = new ArrayList<>();
    private List<DTOSubscribeOne> subscribesEMAIL = new ArrayList<>();


    /**
     * Checkbox fields taken from the notify description so their read-only state can follow
     * whether each message type allows client changes.
     */
    private CheckBoxField fieldSmsFlag;
    private CheckBoxField fieldEmailFlag;

    /**
     * Both use the dd.MM.yyyy pattern; only the parser gets the GMT zone in the constructor, so
     * "01.02.2000" parses to midnight GMT on that day.
     */
    private final DateFormat dfParser = new SimpleDateFormat("dd.MM.yyyy");
    private final DateFormat dfFormatter = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Reference lookups are taken once in the constructor; smsType and emailType can be null, and
     * every use of them checks for null first.
     */
    private final LoginTypeHolder ltHolder;
    private final MessageTypeHolder msHolder;
    private final MessageType smsType;
    private final MessageType emailType;

    public SetupModule(AtmAPI modulelistener, Logger log) {
        super(modulelistener, log);

        // Parsed dates are interpreted in GMT; the formatter keeps the default zone.
        dfParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        ltHolder = ReferencesHelper.getInstance().getLoginTypeHolder();
        msHolder = ReferencesHelper.getInstance().getMessageTypeHolder();
        smsType = msHolder.getMessageTypeByCode("SMS");
        emailType = msHolder.getMessageTypeByCode("EMAIL");
    }

    @Override
    public void onStart(boolean timeout) {
        // Setting the section before showing the menu; every flow returns here through menu().
        setSection("setup");
        menu();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTimeOut() {
        log.debug("Home onTimeOut()");
        // An idle timeout ends the session by logging out through the keeper module.
        Global.getInstance().getKeeperModule().logout(true);
    }

    /**
     * With no action, the dialog's close always returns to the setup menu.
     */
    private void onException(Exception ex) {
        onException(ex, null);
    }

    /**
     * Shows an error dialog; the action receives true when the error is not an API or connection error.
     */
    private void onException(Exception ex, Consumer<Boolean> action) {
        // Worked cases: a KeeperApiException shows login/fail and passes false, an IOException
        // shows system/noconnect and passes false, any other exception shows system/error and
        // passes true.
        String dialog;
        boolean f = false;
        if (ex instanceof KeeperApiException) {
            KeeperApiException e = (KeeperApiException) ex;
            dialog = "login/fail";
            // The server message is stored as fail_message before the dialog is shown so the
            // dialog can display it.
            modulelistener.addDataItem("fail_message", e.getMessage());
            log.debug("code: " + e.getMessageCode());
            log.error("Update private error:" + e.getMessage(), ex);
        } else if (ex instanceof IOException) {
            dialog = "system/noconnect";
        } else {
            dialog = "system/error";
            f = true;
        }
        // Copied into a final local because the dialog callback lambda captures it.
        final boolean fatal = f;
        modulelistener.showDialog(dialog, i -> {
            // A caller's action decides where to go after the dialog, otherwise the menu is shown.
            if (action != null) {
                action.accept(fatal);
            } else {
                menu();
            }
        });
    }

    private void menu() {
        // The menu screen's selected item decides the flow; "personalInfo", "password", "phone",
        // "notification" and "authtype" are handled, and any other value or action leaves the
        // screen as it is.
        showOrCreate("menu",
                () -> modulelistener.getScreen("keeper/selector/setupmenu"),
                () -> modulelistener.getScreenDescription("forms/setup/menu"),
                () -> new KeeperMenuListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        // The selected menu entry arrives as an InputElement under "menu.action";
                        // its value selects the branch below.
                        InputElement item = (InputElement) data.get("menu.action");
                        log.debug("Menu item action:" + item.getValue());
                        switch (item.getValue()) {
                            case "personalInfo":
                                personalInfo();
                                break;
                            case "password":
                                selectPasswordType();
                                break;
                            case "phone":
                                phoneChange();
                                break;
                            case "notification":
                                notification();
                                break;
                            case "authtype":
                                authtype();
                                break;
                            default:
                        }
                        break;
                    default:
                }
            }

        });
    }

    /**
     * Select password type.
     */
    private void selectPasswordType() {
        // Second-level menu for passwords: "keeperPassword" opens the login password change,
        // "payPassword" the payment password change, and "prev" goes back to the setup menu.
        showOrCreate("type",
                () -> modulelistener.getScreen("selector"),
                () -> modulelistener.getScreenDescription("forms/setup/pwdmenu"),
                () -> new KeeperMenuListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "prev":
                        menu();
                        break;
                    case "next":
                        InputElement item = (InputElement) data.get("menu.action");
                        log.debug("Menu item action:" + item.getValue());
                        switch (item.getValue()) {
                            case "keeperPassword":
                                passwordChange();
                                break;
                            case "payPassword":
                                payPasswordChange();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                }
            }

        });
    }

    /**
     * Fetches the private data, converts it to form strings and opens the person form; on a load
     * error the dialog leads to the template list of the template module instead of the setup
     * menu.
     */
    public void personalInfo() {
        modulelistener.execute(() -> Global.getInstance().doGetPrivate(),
                client-> {
                    privateData = client;
                    personLastName = privateData.getLastName();
                    personFirstName = privateData.getFirstName();
                    personMiddleName = privateData.getMiddleName();
                    // A missing birth date stays null, which makes inputPersonInfo leave the
                    // birthday field out of the prefill map.
                    personBirth = (privateData.getBirthDate() != null) ? dfFormatter.format(privateData.getBirthDate()) : null;
                    // Sex codes map as 1 to FEMALE and 2 to MALE; any other code, such as 0,
                    // becomes NOT_DEFINED, matching the reverse mapping in updatePersonInfo.
                    personSex = (privateData.getSex().shortValue() == 1) ? "FEMALE"
                            : (privateData.getSex().shortValue() == 2) ? "MALE" : "NOT_DEFINED";
                    // Series and number are shown as one string, for example series "1234" and
                    // number "567890" give "1234567890"; if either part is missing the field
                    // starts empty.
                    if (privateData.getPassportNumber() != null
                            && privateData.getPassportSerie() != null) {
                        passportNumber = privateData.getPassportSerie()
                                + privateData.getPassportNumber();
                    } else {
                        passportNumber = "";
                    }
                    // The issue date follows the same rule as the birth date: null means the field
                    // is omitted from the prefill map.
                    passportDate = (privateData.getPassportIssueDate() != null) ? dfFormatter
                            .format(privateData.getPassportIssueDate()) : null;
                    // Missing issuer and address become empty strings so the form shows blanks.
                    passportIssuer = (privateData.getPassportIssuedBy() != null) ? privateData
                            .getPassportIssuedBy() : "";
                    passportAddress = (privateData.getRegistrationAddress() != null) ? privateData
                            .getRegistrationAddress() : "";
                    inputPersonInfo();
                },
                e-> modulelistener.showDialog("system/error",
                        i -> Global.getInstance().getKeeperModule().getTemplateModule().templates())
        );
    }

    private void inputPersonInfo() {
        // Prefill values for the person form; birthday and passport date are added only when
        // known, so the screen starts those fields without a value otherwise.
        Map<String, Object> map = new HashMap<>();
        map.put(ATTR_FAMILY, new InputElement(ATTR_FAMILY, null, personLastName));
        map.put(ATTR_NAME, new InputElement(ATTR_NAME, null, personFirstName));
        map.put(ATTR_SNAME, new InputElement(ATTR_SNAME, null, personMiddleName));
        if (personBirth != null)
            map.put(ATTR_BIRTHDAY, new InputElement(ATTR_BIRTHDAY,null,personBirth));
        map.put(ATTR_PASSPORT_NUMBER, new InputElement(ATTR_PASSPORT_NUMBER, null, passportNumber));
        if (passportDate != null)
            map.put(ATTR_PASSPORT_DATE,  new InputElement(ATTR_PASSPORT_DATE,null,passportDate));
        map.put(ATTR_PASSPORT_ISSUER,  new InputElement(ATTR_PASSPORT_ISSUER,null,passportIssuer));
        map.put(ATTR_SEX,  new InputElement(ATTR_SEX,null,personSex));
        map.put(ATTR_PASSPORT_ADDRESS,  new InputElement(ATTR_PASSPORT_ADDRESS,null,passportAddress));

        // These data items configure the shared group4 screen for person editing;
        // group_button_next is removed on the first action so it does not carry over to other
        // group screens.
        modulelistener.addDataItem("group_mode","setupPerson");
        modulelistener.addDataItem("group_button_next","save");

        showOrCreate("person",
                () -> modulelistener.getScreen("keeper/group4"),
                () -> modulelistener.getScreenDescription("forms/setup/person"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                modulelistener.removeDataItem("group_button_next");
                switch (action) {
                    case "next":
                        // Values are copied back only on "next"; "prev" discards the edits and
                        // returns to the menu.
                        personLastName  = ((InputElement) data.get(ATTR_FAMILY)).getValue();
                        personFirstName = ((InputElement) data.get(ATTR_NAME)).getValue();
                        personMiddleName = ((InputElement) data.get(ATTR_SNAME)).getValue();
                        // Birthday and passport date are read only when the screen returned them,
                        // otherwise the earlier values are kept.
                        if (data.get(ATTR_BIRTHDAY) != null)
                            personBirth = ((InputElement) data.get(ATTR_BIRTHDAY)).getValue();
                        passportNumber = ((InputElement) data.get(ATTR_PASSPORT_NUMBER)).getValue();
                        passportIssuer = ((InputElement) data.get(ATTR_PASSPORT_ISSUER)).getValue();
                        personSex = ((InputElement) data.get(ATTR_SEX)).getValue();
                        if (data.get(ATTR_PASSPORT_DATE) != null)
                            passportDate = ((InputElement) data.get(ATTR_PASSPORT_DATE)).getValue();
                        passportAddress = ((InputElement) data.get(ATTR_PASSPORT_ADDRESS)).getValue();
                        updatePersonInfo();
                        break;
                    case "prev":
                        menu();
                        break;
                    default:
                }

            }
        }, map);
    }

    /**
     * Converts the form strings back into privateData: each empty text becomes null, dates are
     * parsed with the GMT parser, and the result is sent to the server.
     */
    private void updatePersonInfo() {
        privateData.setLastName(personLastName.isEmpty() ? null : personLastName);
        privateData.setFirstName(personFirstName.isEmpty() ? null : personFirstName);
        privateData.setMiddleName(personMiddleName.isEmpty() ? null : personMiddleName);
        Date bd = null;
        try {
            // A date that fails to parse is sent as null because the exception is caught and bd
            // stays null.
            bd = personBirth.isEmpty() ? null : dfParser.parse(personBirth);
        } catch (Exception e) {}
        log.debug("birthday:"+bd);
        privateData.setBirthDate(bd);
        privateData.setRegistrationAddress(passportAddress.isEmpty() ? null : passportAddress);
        // An empty passport field clears both series and number on the server.
        if (passportNumber.isEmpty()) {
            privateData.setPassportSerie(null);
            privateData.setPassportNumber(null);
        } else {
            // the first four characters are the passport series
            privateData.setPassportSerie(passportNumber.substring(0, 4));
            // Example: "1234567890" sends series "1234" and number "567890".
            privateData.setPassportNumber(passportNumber.substring(4));
        }

        Date pd = null;
        try {
            pd = passportDate.isEmpty() ? null : dfParser.parse(passportDate);
        } catch (Exception e) {}
        privateData.setPassportIssueDate(pd);
        privateData.setPassportIssuedBy(passportIssuer.isEmpty() ? null : passportIssuer);
        // Reverse of the mapping in personalInfo: MALE to 2, FEMALE to 1, NOT_DEFINED or any other
        // text to 0.
        switch (personSex) {
            case "MALE":
                privateData.setSex((short) 2);
                break;
            case "FEMALE":
                privateData.setSex((short) 1);
                break;
            default:
                privateData.setSex((short) 0);
        }
        // On success a confirmation dialog returns to the menu; errors go through onException,
        // which also returns to the menu.
        modulelistener.execute(() -> Global.getInstance().doUpdatePrivate(privateData),
                client -> modulelistener.showDialog("setup/personupdate", i -> menu()),
                e-> onException(e)
        );
    }

    /**
     * Reached from the setup menu and from the "changeNumber" action of the notification form.
     */
    public void phoneChange() {
        inputPhone();
    }

    private void inputPhone() {
        Map<String, Object> map = new HashMap<>();
        // Number and secret are reset on each visit so the form always starts empty.
        phoneNumber = "";
        secret = "";

        map.put(ATTR_PHONE, new InputElement(ATTR_PHONE, null, phoneNumber));
        map.put(ATTR_SECRET, new InputElement(ATTR_SECRET, null, secret));

        showOrCreate("phone",
                () -> modulelistener.getScreen("keeper/setup/phone"),
                () -> modulelistener.getScreenDescription("forms/setup/phone"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        // The entered number and secret are kept in fields because a resend from
                        // the PIN screen sends them again.
                        phoneNumber  = ((InputElement) data.get(ATTR_PHONE)).getValue();
                        secret = ((InputElement) data.get(ATTR_SECRET)).getValue();
                        sendPhoneChangeRequest();
                        break;
                    case "prev":
                        menu();
                        break;
                    default:
                }

            }
        }, map);

    }

    /**
     * Requests the phone change with the new number and secret; the server answers with a DTOPin
     * that drives the code entry screen, and errors return to the menu.
     */
    private void sendPhoneChangeRequest() {
        modulelistener.execute(() -> Global.getInstance().doUpdatePhone(phoneNumber, secret),
                res -> inputPhonePin(res), e-> onException(e));
    }

    private void inputPhonePin(DTOPin res) {
        Map<String, Object> map = new HashMap<>();
        // The new pin replaces any earlier one, so after a resend only the latest request's id is
        // confirmed.
        pin  = res;
        // The message codes of both SMS are published as data items so the PIN screen can show
        // which message each code came from.
        modulelistener.addDataItem("pin1_smsid", res.getMsgCode1());
        modulelistener.addDataItem("pin2_smsid", res.getMsgCode2());

        // Entered codes are cleared so a redisplayed or resent PIN screen starts empty.
        phoneSmsPin1 = "";
        phoneSmsPin2 = "";

        map.put(ATTR_SMS_PIN1, new InputElement(ATTR_SMS_PIN1, null, phoneSmsPin1));
        map.put(ATTR_SMS_PIN2, new InputElement(ATTR_SMS_PIN2, null, phoneSmsPin2));

        showOrCreate("pin",
                () -> modulelistener.getScreen("keeper/setup/phone/pin"),
                () -> modulelistener.getScreenDescription("forms/setup/phonepin"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        phoneSmsPin1  = ((InputElement) data.get(ATTR_SMS_PIN1)).getValue();
                        phoneSmsPin2 = ((InputElement) data.get(ATTR_SMS_PIN2)).getValue();
                        updatePhone();
                        break;
                    case "prev":
                        menu();
                        break;
                    // Resending issues a fresh change request with the stored number and secret,
                    // which opens the PIN screen again with a new DTOPin.
                    case "resendSms":
                        sendPhoneChangeRequest();
                        break;
                    default:
                }

            }
        }, map);
    }

    /**
     * Confirms both codes against the stored pin id; success shows a dialog and then logs out.
     */
    private void updatePhone() {
        modulelistener.execute(() -> Global.getInstance().doConfirmPin(pin.getId(), phoneSmsPin1, phoneSmsPin2),
                res -> modulelistener.showDialog("setup/phonechange", i -> Global.getInstance().getKeeperModule().logout(false)),
                e->onException(e, t->{
                    // A non-API, non-connection error returns to the menu; an API or connection
                    // error reopens the PIN screen with the same pin so the user can retry the
                    // codes.
                    if (t) menu();
                    else inputPhonePin(pin);
                })
        );
    }

    /**
     * The phone shown is the client's login and the email the client's stored address; the
     * subscriptions are fetched and sorted into the SMS and email lists before the form opens.
     */
    public void notification() {
        phoneNumber = Global.getInstance().getClientDescription().getClient().getLogin();
        emailAddress = Global.getInstance().getClientDescription().getClient().getEmail();
        subscribesSMS.clear();
        subscribesEMAIL.clear();
        modulelistener.execute(() -> Global.getInstance().doGetSubscribes(),
                res -> {
                    // Counts selected editable subscriptions per type; a flag is "true" when at
                    // least one is selected, so two editable SMS entries with one selected give
                    // phoneFlag "true".
                    int cntSms = 0;
                    int cntEmail = 0;
                    // A null result leaves both lists empty and both flags "false".
                    if (res != null) {
                        for(DTOSubscribeOne i: res.getSubscribes()) {
                            // Matching compares the type id as a short with the subscription's
                            // message type; an entry matches at most one list, and non-editable
                            // entries or other types are skipped.
                            if (smsType != null && smsType.getId().shortValue() == i.getMessageType()) {
                                if (i.isEditable()) {
                                    subscribesSMS.add(i);
                                    if (i.isSelected())
                                        cntSms++;
                                }
                            } else if (emailType != null && emailType.getId().shortValue() == i.getMessageType()) {
                                if (i.isEditable()) {
                                    subscribesEMAIL.add(i);
                                    if (i.isSelected())
                                        cntEmail++;
                                }
                            }
                        }
                    }
                    phoneFlag = (cntSms > 0) ? "true" : "false";
                    emailFlag = (cntEmail > 0) ? "true" : "false";
                    inputNotify();
                },
                e->onException(e, t->menu())
        );

    }

    /**
     * inputNotify
     */
    private void inputNotify() {
        Map<String, Object> map = new HashMap<>();
        // The phone value is display only here; the listener never reads ATTR_PHONE back.
        map.put(ATTR_PHONE, new InputElement(ATTR_PHONE, null, phoneNumber));
        map.put(ATTR_EMAIL, new InputElement(ATTR_EMAIL, null, emailAddress));
        map.put(ATTR_PHONE_FLAG, new InputElement(ATTR_PHONE_FLAG, null, phoneFlag));
        map.put(ATTR_EMAIL_FLAG, new InputElement(ATTR_EMAIL_FLAG, null, emailFlag));
        // When the checkboxes were captured during an earlier description build, their read-only
        // state is refreshed here; on the first visit they are still null and the supplier below
        // sets them.
        if (fieldSmsFlag != null && smsType != null)
            fieldSmsFlag.setReadOnly(!smsType.getClientChange());
        if (fieldEmailFlag != null && emailType != null)
            fieldEmailFlag.setReadOnly(!emailType.getClientChange());

        showOrCreate("notify",
                () -> modulelistener.getScreen("keeper/setup/notify"),
                () -> {
                    notifySD = modulelistener.getScreenDescription("forms/setup/notify");
                    // Locates the two flag fields by id; the cast assumes those ids are checkbox
                    // fields in the form description.
                    for(IdentityField f: notifySD.getSequence().getFields()) {
                        if (f.getId().equals(ATTR_PHONE_FLAG)) {
                            fieldSmsFlag = (CheckBoxField) f;
                        } else if (f.getId().equals(ATTR_EMAIL_FLAG)) {
                            fieldEmailFlag = (CheckBoxField) f;
                        }
                    }
                    // A checkbox is read-only when its message type does not allow client changes.
                    if (fieldSmsFlag != null && smsType != null)
                        fieldSmsFlag.setReadOnly(!smsType.getClientChange());
                    if (fieldEmailFlag != null && emailType != null)
                        fieldEmailFlag.setReadOnly(!emailType.getClientChange());
                    return notifySD;
                },
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            // Leaves the notification flow for the phone change flow without
                            // saving the form.
                            case "changeNumber":
                                phoneChange();
                                break;
                            case "next":
                                // The flags come back as text and updateSubscribe compares them
                                // with "true".
                                emailAddress  = ((InputElement) data.get(ATTR_EMAIL)).getValue();
                                phoneFlag = ((InputElement) data.get(ATTR_PHONE_FLAG)).getValue();
                                emailFlag = ((InputElement) data.get(ATTR_EMAIL_FLAG)).getValue();
                                updateNotify();
                                break;
                            case "prev":
                                menu();
                                break;
                            default:
                        }

                    }
                }, map);
    }

    /**
     * The email is sent only when it is non-empty and differs from the client's stored address,
     * with the subscription update following the confirmation dialog; an empty or unchanged
     * address goes straight to the subscription update.
     */
    private void updateNotify() {
        if (!emailAddress.isEmpty() && !emailAddress.equals(Global.getInstance().getClientDescription().getClient().getEmail())) {
            modulelistener.execute(() -> Global.getInstance().doUpdateEmail(emailAddress),
                    res -> modulelistener.showDialog("setup/emailupdate", i->updateSubscribe()),
                    e->onException(e)
            );
        } else if (emailAddress.isEmpty()) {
            updateSubscribe();
        } else {
            updateSubscribe();
        }
    }

    private void updateSubscribe() {
        // Builds the list to send; the selection of each type is applied to every subscription of
        // that type.
        List<DTOSubscribeOne> ss = new ArrayList<DTOSubscribeOne>(subscribesEMAIL.size()+subscribesSMS.size());
        // Only the exact text "true" counts as selected, any other value as not selected.
        boolean smsSel = phoneFlag.equals("true"), emailSel = emailFlag.equals("true");
        // Types that do not allow client changes are left out, so with SMS changeable and email
        // not, only the SMS entries are sent, all set to the SMS flag.
        if (smsType != null && smsType.getClientChange()) {
            subscribesSMS.stream().forEach(i->i.setSelected(smsSel));
            ss.addAll(subscribesSMS);
        }
        if (emailType != null && emailType.getClientChange()) {
            subscribesEMAIL.stream().forEach(i->i.setSelected(emailSel));
            ss.addAll(subscribesEMAIL);
        }

        // The list is sent even when empty; success shows a dialog that returns to the menu.
        modulelistener.execute(() -> Global.getInstance().doUpdateSubscribe(ss),
                res -> modulelistener.showDialog("setup/notifyupdate", i->menu()),
                e->onException(e)
        );
    }

    /**
     * Resets all three password fields so the form starts empty, then opens it.
     */
    public void passwordChange() {
        passwordOld = "";
        passwordNew = "";
        passwordNew2 = "";
        inputPassword();
    }

    private void inputPassword() {
        Map<String, Object> map = new HashMap<>();
        map.put(ATTR_OLD_PASSWORD, new InputElement(ATTR_OLD_PASSWORD, null, passwordOld));
        map.put(ATTR_NEW_PASSWORD, new InputElement(ATTR_NEW_PASSWORD, null, passwordNew));
        map.put(ATTR_NEW_PASSWORD2, new InputElement(ATTR_NEW_PASSWORD2, null, passwordNew2));

        showOrCreate("keeperPassword",
                () -> modulelistener.getScreen("keeper/group3"),
                () -> modulelistener.getScreenDescription("forms/setup/pwdchange"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        passwordOld  = ((InputElement) data.get(ATTR_OLD_PASSWORD)).getValue();
                        passwordNew  = ((InputElement) data.get(ATTR_NEW_PASSWORD)).getValue();
                        passwordNew2 = ((InputElement) data.get(ATTR_NEW_PASSWORD2)).getValue();
                        // A mismatch clears both new entries but keeps the old password, shows
                        // pwddiff and reopens the form.
                        if (passwordNew.equals(passwordNew2)) {
                            sendPasswordChangeRequest();
                        } else {
                            passwordNew = ""; passwordNew2 = "";
                            modulelistener.showDialog("setup/pwddiff", i->inputPassword());
                        }
                        break;
                    case "prev":
                        // "prev" returns to the password type selector, not to the setup menu.
                        selectPasswordType();
                        break;
                    default:
                }

            }
        }, map);
    }

    /**
     * Sends old and new password; the server answers with a DTOPin for SMS confirmation, and
     * errors return to the menu.
     */
    private void sendPasswordChangeRequest() {
        modulelistener.execute(() -> Global.getInstance().doUpdatePassword(passwordOld, passwordNew),
                res -> inputPasswordPin(res), e-> onException(e));
    }

    /**
     * Like the phone PIN screen but with a single code: only the first message code is published
     * and entered.
     */
    private void inputPasswordPin(DTOPin res) {
        Map<String, Object> map = new HashMap<>();
        pin  = res;
        modulelistener.addDataItem("pin1_smsid", res.getMsgCode1());

        phoneSmsPin1 = "";

        map.put(ATTR_SMS_PIN1, new InputElement(ATTR_SMS_PIN1, null, phoneSmsPin1));

        showOrCreate("pinPassword",
                () -> modulelistener.getScreen("keeper/setup/password/pin"),
                () -> modulelistener.getScreenDescription("forms/setup/pwdpin"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        phoneSmsPin1  = ((InputElement) data.get(ATTR_SMS_PIN1)).getValue();
                        updatePassword();
                        break;
                    case "prev":
                        menu();
                        break;
                    // Resending repeats the password change request with the stored old and new
                    // passwords, replacing pin.
                    case "resendSms":
                        sendPasswordChangeRequest();
                        break;
                    default:
                }

            }
        }, map);

    }

    /**
     * Confirms the single code with a null second code; success shows a dialog and logs out, and
     * errors follow the same retry rule as the phone confirmation.
     */
    private void updatePassword() {
        modulelistener.execute(() -> Global.getInstance().doConfirmPin(pin.getId(), phoneSmsPin1, null),
                res -> modulelistener.showDialog("setup/pwdchange", i->Global.getInstance().getKeeperModule().logout(false)),
                e->onException(e, t->{
                    if (t) menu();
                    else inputPasswordPin(pin);
                })
        );
    }

    /**
     * Maps the stored type code to form text: 1 to STATIC, 2 to DYNAMIC, anything else to NONE,
     * and clears the password and secret entries.
     */
    private void payPasswordChange() {
        short type = Global.getInstance().getClientDescription().getClient().getPayPasswordType();
        passwordType = (type == 1)?"STATIC" : ((type == 2)?"DYNAMIC" : "NONE");
        passwordNew = "";
        passwordNew2 = "";
        secret = "";
        inputPayType();
    }

    private void inputPayType() {
        Map<String, Object> map = new HashMap<>();
        map.put(ATTR_PASSWORD_TYPE, new InputElement(ATTR_PASSWORD_TYPE, null, passwordType));
        // The secret is entered on this type screen and sent with every payment password update.
        map.put(ATTR_SECRET, new InputElement(ATTR_SECRET,null,secret));

        showOrCreate("payPasswordType",
                () -> modulelistener.getScreen("keeper/group3"),
                () -> modulelistener.getScreenDescription("forms/setup/pwdtype"),
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                passwordType  = ((InputElement) data.get(ATTR_PASSWORD_TYPE)).getValue();
                                secret  = ((InputElement) data.get(ATTR_SECRET)).getValue();
                                // Only STATIC needs a new password entered; DYNAMIC and NONE are
                                // submitted directly.
                                if (passwordType.equals("STATIC"))
                                    inputPayPassword();
                                else
                                    updatePayPassword();
                                break;
                            case "prev":
                                selectPasswordType();
                                break;
                            default:
                        }

                    }
                }, map);
    }

    private void inputPayPassword() {
        Map<String, Object> map = new HashMap<>();
        map.put(ATTR_NEW_PASSWORD, new InputElement(ATTR_NEW_PASSWORD, null, passwordNew));
        map.put(ATTR_NEW_PASSWORD2, new InputElement(ATTR_NEW_PASSWORD2, null, passwordNew2));

        showOrCreate("payPassword",
                () -> modulelistener.getScreen("keeper/group3"),
                () -> modulelistener.getScreenDescription("forms/setup/pwdpaychange"),
                () -> new KeeperScreenListener(modulelistener, log) {
            @Override
            protected void onAction(String action, Map<String, Object> data) {
                switch (action) {
                    case "next":
                        passwordNew  = ((InputElement) data.get(ATTR_NEW_PASSWORD)).getValue();
                        passwordNew2 = ((InputElement) data.get(ATTR_NEW_PASSWORD2)).getValue();
                        // A mismatch clears both entries, shows pwddiff and reopens this form; the
                        // chosen type and secret stay set.
                        if (passwordNew.equals(passwordNew2)) {
                            updatePayPassword();
                        } else {
                            passwordNew = ""; passwordNew2 = "";
                            modulelistener.showDialog("setup/pwddiff", i->inputPayPassword());
                        }
                        break;
                    case "prev":
                        // "prev" goes back to the type screen with its earlier type and secret.
                        inputPayType();
                        break;
                    default:
                }

            }
        }, map);
    }

    private void updatePayPassword() {
        // Reverse mapping: STATIC to 1, DYNAMIC to 2, any other text to 0; the new password is
        // sent only for type 1, otherwise null.
        final short type = (short) (passwordType.equals("STATIC")?1:passwordType.equals("DYNAMIC")?2:0);
        modulelistener.execute(() -> Global.getInstance().doUpdatePayPassword(type, (type==1)?passwordNew:null, secret),
                res -> {
                    // Only a true result updates the cached client type, so the next visit
                    // preselects the saved type; on false the same dialog still appears and
                    // returns to the menu.
                    if (res)
                        Global.getInstance().getClientDescription().getClient().setPayPasswordType(type);
                    modulelistener.showDialog("setup/paypwdchange", i -> menu());
                },
                e -> onException(e)
        );
    }

    private void authtype() {
        // The current login type id is turned into text so it matches the values of the selector
        // items.
        authType = Short.toString(Global.getInstance().getClientDescription().getClient().getLoginType().getId().shortValue());
        inputAuthType();
    }

    private void inputAuthType() {
        Map<String, Object> map = new HashMap<>();
        // Prefills the selector with the current login type id.
        map.put(ATTR_AUTH_TYPE, new InputElement(ATTR_AUTH_TYPE, null, authType));

        showOrCreate("aythType",
                () -> modulelistener.getScreen("keeper/group3"),
                () -> {
                    ScreenDescription typeSD = modulelistener.getScreenDescription("forms/setup/authtype");
                    // When the holder has login types, the first field of the description is
                    // treated as a selector and its items are rebuilt from them; otherwise the
                    // description's own items are used.
                    if (!ltHolder.getAll().isEmpty()) {
                        SelectorField sf = (SelectorField) typeSD.getSequence().getFields().get(0);
                        List<SelectorItem> loginTypeList = new ArrayList<>();
                        // Each item gets the type's name, a key built from its code, and its id as
                        // text; for example a code "Pass.Sms" gives
                        // "keeper_setup_authtype_pass_sms".
                        ltHolder.getAll().stream().forEach(i->loginTypeList.add(new SelectorItem(i.getName(),
                                "keeper_setup_authtype_" + i.getCode().toLowerCase().replaceAll("\\.", "_"),
                                Short.toString(i.getId().shortValue()), null, true)));
                        sf.setStore(new StaticStore(loginTypeList));
                    }

                    return typeSD;
                },
                () -> new KeeperScreenListener(modulelistener, log) {
                    @Override
                    protected void onAction(String action, Map<String, Object> data) {
                        switch (action) {
                            case "next":
                                // The selected value is the id text set by the store above.
                                authType  = ((InputElement) data.get(ATTR_AUTH_TYPE)).getValue();
                                updateAuthType();
                                break;
                            case "prev":
                                menu();
                                break;
                            default:
                        }

                    }
                }, map);

    }

    private void updateAuthType() {
        // The selected id text is parsed back to a short before the call.
        final short type = Short.parseShort(authType);
        modulelistener.execute(() -> Global.getInstance().doUpdateAuthType(type),
                res -> {
                    // Only a true result updates the cached login type id; the dialog returns to
                    // the menu in either case.
                    if (res)
                        Global.getInstance().getClientDescription().getClient().getLoginType().setId(type);
                    modulelistener.showDialog("setup/authchange", i -> menu());
                },
                e-> onException(e)
        );
    }
}
