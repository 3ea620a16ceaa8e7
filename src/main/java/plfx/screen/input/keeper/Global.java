/*
 * Keeps one shared client for the remote keeper API together with the logged-in client's
 * description, and wraps each API call in a method that returns typed data, a boolean, or null.
 * Every response passes through processResponse: code 200 lets the data through, 400, 401 and 422
 * throw KeeperApiException, and any other code makes the caller return null or false. doLogin,
 * doLoginPin and doRefreshClientInfo store the client description, and most other calls read the
 * client id from it, so one of them must succeed first and logout undoes it. Password and PIN
 * hashes go through UserHelper, and the inner LocalRequestHeadersHelper reads them back when it
 * builds the credential headers for each request. calcCommission filters commission steps by
 * payment source before handing them to CommissionCalculator.
 */
package plfx.screen.input.keeper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import plfx.screen.input.keeper.utils.ReferencesHelper;
import plfx.screen.input.keeper.utils.UserHelper;

import ru.slkf.api.KeeperApiLoginResult;
import ru.slkf.api.KeeperApiSession;
import ru.slkf.atm.AtmAPI;
import ru.softlogic.keeper.api.model.DTOHistory;
import ru.softlogic.keeper.api.model.DTOHistoryChange;
import ru.softlogic.keeper.api.model.DTOPager;
import ru.softlogic.keeper.api.model.DTOResponse;
import ru.softlogic.keeper.api.model.DTOResult;
import ru.softlogic.keeper.api.model.DTOSum;
import ru.softlogic.keeper.api.model.DTOVHistory;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPayment;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPaymentInfo;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPaymentResponse;
import ru.softlogic.keeper.api.model.autopayment.DTOAutoPaymentsResponse;
import ru.softlogic.keeper.api.model.client.DTOInfoResponse;
import ru.softlogic.keeper.api.model.client.DTOLogin;
import ru.softlogic.keeper.api.model.client.DTOLoginConfirm;
import ru.softlogic.keeper.api.model.client.DTOLoginResponse;
import ru.softlogic.keeper.api.model.client.DTORecoveryInfo;
import ru.softlogic.keeper.api.model.client.DTORecoveryResponse;
import ru.softlogic.keeper.api.model.client.DTORegistration;
import ru.softlogic.keeper.api.model.client.DTORegistrationInfo;
import ru.softlogic.keeper.api.model.client.DTORegistrationResponse;
import ru.softlogic.keeper.api.model.client.DTOSRecovery;
import ru.softlogic.keeper.api.model.client.DTOSecureLoginResponse;
import ru.softlogic.keeper.api.model.client.domain.DTOClientDescription;
import ru.softlogic.keeper.api.model.client.domain.DTOLoginPin;
import ru.softlogic.keeper.api.model.client.domain.DTOSecureLogin;
import ru.softlogic.keeper.api.model.commission.CommissionCalculator;
import ru.softlogic.keeper.api.model.commission.CommissionInfo;
import ru.softlogic.keeper.api.model.commission.SumResult;
import ru.softlogic.keeper.api.model.operation.DTOHistoryChangeResponse;
import ru.softlogic.keeper.api.model.operation.DTOHistoryPagerResponse;
import ru.softlogic.keeper.api.model.operation.DTOOperationInformation;
import ru.softlogic.keeper.api.model.operation.DTOPayment;
import ru.softlogic.keeper.api.model.operation.DTOPaymentResponse;
import ru.softlogic.keeper.api.model.options.DTOChangeNumberResponse;
import ru.softlogic.keeper.api.model.options.DTOChangePasswordResponse;
import ru.softlogic.keeper.api.model.options.DTOPrivateResponse;
import ru.softlogic.keeper.api.model.options.DTOSaveSubscribeResponse;
import ru.softlogic.keeper.api.model.options.DTOSubscribeResponse;
import ru.softlogic.keeper.api.model.options.domain.DTOChangeLoginType;
import ru.softlogic.keeper.api.model.options.domain.DTOChangeNumber;
import ru.softlogic.keeper.api.model.options.domain.DTOChangePassword;
import ru.softlogic.keeper.api.model.options.domain.DTOChangePayPasswordSecure;
import ru.softlogic.keeper.api.model.options.domain.DTOChangeSecretKey;
import ru.softlogic.keeper.api.model.options.domain.DTOEmailChange;
import ru.softlogic.keeper.api.model.options.domain.DTOPrivate;
import ru.softlogic.keeper.api.model.options.domain.DTOSubscribe;
import ru.softlogic.keeper.api.model.options.domain.DTOSubscribeOne;
import ru.softlogic.keeper.api.model.options.domain.DTOSubscribeOneSave;
import ru.softlogic.keeper.api.model.options.domain.DTOSubscribeSave;
import ru.softlogic.keeper.api.model.pin.DTOPin;
import ru.softlogic.keeper.api.model.pin.DTOPinConfirm;
import ru.softlogic.keeper.api.model.reference.DTOPointsResponse;
import ru.softlogic.keeper.api.model.reference.DTOReferenceResponse;
import ru.softlogic.keeper.api.model.reference.domain.DTOPoints;
import ru.softlogic.keeper.api.model.reference.domain.DTOReference;
import ru.softlogic.keeper.api.model.template.DTOBlankTemplate;
import ru.softlogic.keeper.api.model.template.DTOTemplate;
import ru.softlogic.keeper.api.model.template.DTOTemplateInfo;
import ru.softlogic.keeper.api.model.template.DTOTemplateResponse;
import ru.softlogic.keeper.api.model.template.DTOTemplatesResponse;
import ru.softlogic.keeper.db.model.ClientAccount;
import ru.softlogic.keeper.db.model.Commission;
import ru.softlogic.keeper.db.model.MenuItem;
import ru.softlogic.keeper.db.model.OperationType;
import ru.softlogic.keeper.db.model.OperationTypeMenuRoot;
import ru.softlogic.smartkeeper.api.KeeperApi;
import ru.softlogic.smartkeeper.api.KeeperApiBuilder;
import ru.softlogic.smartkeeper.api.RequestHeadersHelper;
import ru.softlogic.smartkeeper.api.exception.KeeperApiException;
import ru.softlogic.smartkeeper.api.utils.HashUtils;

/**
 * Lazily created singleton shared by the screens; the API client, the current client and terminal
 * hooks all live on this one instance, so every screen sees the same login state.
 */
public class Global {

    /**
     * Replaced as a whole by setKeeperBaseUrl; calls made after that go to the new base URL.
     */
    private KeeperApi api;
    private final Logger log = Logger.getLogger("keeper");
    private static Global instance;
    private AtmAPI terminalListener;
    private KeeperModuleImpl keeperModule;
    /**
     * Read once from ReferencesHelper when the singleton is built; getReferences and findMenuRoot
     * use this field, while downloadReference writes new data into ReferencesHelper rather than
     * into this field.
     */
    private DTOReference references = ReferencesHelper.getInstance().getReferences();
    /**
     * Set by doLogin (only when no PIN step is needed), doLoginPin and doRefreshClientInfo, and
     * cleared by logout; most API wrappers below read the client id from it.
     */
    private DTOClientDescription clientDescription;

    private File imgPath;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Global getInstance() {
        if (instance == null) {
            instance = new Global();
        }
        return instance;
    }

    /**
     * Builds the API client against a built-in gateway address; setKeeperBaseUrl can point it
     * elsewhere later.
     */
    private Global() {
        final String GATEWAY_BASE_URL = "http://192.168.0.28:8080";

        KeeperApiBuilder apiBuilder = new KeeperApiBuilder(new LocalRequestHeadersHelper(), GATEWAY_BASE_URL);
        apiBuilder.log();
        this.api = apiBuilder.build();
        log.info("Global()");
    }

    /**
     * Builds a new API client with a new headers helper instead of changing the existing one; the
     * stored client description and credentials are left as they are.
     */
    public void setKeeperBaseUrl(String url) {
        log.info("Global.setKeeperBaseUrl():" + url);
        KeeperApiBuilder apiBuilder = new KeeperApiBuilder(new LocalRequestHeadersHelper(), url);
        apiBuilder.log();
        this.api = apiBuilder.build();
    }

    /**
     * Maps a result code to the callers' three outcomes. For example, code 200 returns true, code
     * 401 logs and throws KeeperApiException carrying the result, and code 500 logs and returns
     * false, so the caller returns null or false without throwing. Every code other than 200 is
     * logged before this choice is made.
     */
    private boolean processResponse(DTOResult result) throws KeeperApiException {
        if (result.getCode() == 200) {
            return true;
        }
        log.error("Result code:" + result.getCode());
        log.error("Result msgCode:" + result.getMsgCode());
        log.error("Result message:" + result.getMsg());

        switch (result.getCode()) {
            case 400:  //Неправильный запрос
                throw new KeeperApiException(result);
            case 401:  //Ошибка авторизации
                throw new KeeperApiException(result);
            case 422:  //Ошибка от процессинга
                throw new KeeperApiException(result);
            default:
                return false;
        }
    }

    /**
     * On success the reference data goes into ReferencesHelper, which the headers helper also
     * reads for the reference version; on a non-200 code that does not throw, nothing is stored
     * and false is returned.
     */
    public boolean downloadReference() throws KeeperApiException, IOException {

        DTOReferenceResponse resp = api.getReferences(true, false);
        if (processResponse(resp.getResult())) {
            ReferencesHelper.getInstance().updateReferences((DTOReference) resp.getData());
            return true;
        }
        return false;
    }

    /**
     * Creates a payment for the stored client; returns null when the code is neither 200 nor one
     * of the throwing codes. Failures are logged with their stack trace and rethrown.
     */
    public DTOOperationInformation doPayment(DTOPayment pay) throws IOException, KeeperApiException {
        try {
            DTOOperationInformation createPayment = null;
            DTOPaymentResponse resp = api.createPayment(clientDescription.getClient().getId(), pay);
            if (processResponse(resp.getResult())) {
                createPayment = (DTOOperationInformation) resp.getData();
            }
            return createPayment;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Returns true only for code 200. A KeeperApiException, including the one processResponse
     * throws for 400, 401 or 422, also becomes false, so false covers both an unknown login and a
     * rejected request, while an IOException is rethrown.
     */
    public boolean isExist(String login) throws Exception {

        try {
            DTOResponse resp = api.isClientExists(login);

            if (!processResponse(resp.getResult())) {
                return false;
            }

            return true;
        } catch (KeeperApiException ex) {
            //system fail
            log.error(ex);
            return false;
        } catch (IOException ex) {
            //communication fail
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Saves the secret word as given, unhashed here, for the stored client; returns false for a
     * non-throwing error code.
     */
    public boolean setSecret(String secret) throws Exception {
        try {
            DTOResponse resp = api.saveSecretWord(clientDescription.getClient().getId(), new DTOChangeSecretKey(secret));

            if (!processResponse(resp.getResult())) {
                return false;
            }

            return true;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Hashes the password, then branches on the secure-login reply. If the reply already carries a
     * client description, the credentials are saved and the result holds a SessionImpl; otherwise
     * the result holds a LoginPinImpl with the login, hash and PIN data for the second step, and
     * no credentials are saved yet. Unlike doLogin, this leaves the clientDescription field
     * unchanged.
     */
    public KeeperApiLoginResult login(String login, String password) throws Exception {
        try {
            String passHash = HashUtils.createMd5Hash(password);

            DTOLogin logRes = new DTOLogin(login, passHash);
            DTOSecureLoginResponse resp = api.secureLogin(logRes);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            DTOSecureLogin secureRes = (DTOSecureLogin) resp.getData();
            if (secureRes.getDtoClientDescription() != null) {
                UserHelper.getInstance().setUserCredetials(login, passHash);
                return new KeeperApiLoginResult(new SessionImpl(this, secureRes.getDtoClientDescription()), null);
            }

            return new KeeperApiLoginResult(null, new LoginPinImpl(this, login, passHash, secureRes.getDtoPin()));

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Confirms the PIN step started by login and wraps the returned client description in a
     * SessionImpl; it neither stores the credentials nor sets the clientDescription field.
     */
    public KeeperApiSession loginPin(DTOLoginPin loginPin, String pin) throws Exception {

        try {
            String pinHash = HashUtils.createMd5Hash(pin);
            DTOLoginConfirm confirm = new DTOLoginConfirm(loginPin.getClient(), pinHash);

            DTOLoginResponse resp = api.confirmLogin(loginPin.getId(), confirm);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            return new SessionImpl(this, (DTOClientDescription) resp.getData());

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Returns the raw secure-login data so the caller can tell whether a PIN step follows. Only
     * when it carries a client description are that description and the credentials stored; any
     * exception clears the stored credentials before it is rethrown.
     */
    public DTOSecureLogin doLogin(String login, String password) throws Exception {
        UserHelper userHelper = UserHelper.getInstance();
        try {
            String passHash = HashUtils.createMd5Hash(password);

            DTOLogin logRes = new DTOLogin(login, passHash);
            DTOSecureLoginResponse resp = api.secureLogin(logRes);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            DTOSecureLogin secureRes = (DTOSecureLogin) resp.getData();

            if (secureRes.getDtoClientDescription() != null) {
                this.clientDescription = secureRes.getDtoClientDescription();
                userHelper.setUserCredetials(login, passHash);
            }

            return secureRes;
        } catch (KeeperApiException | IOException ex) {
            userHelper.clearUserCredetials();
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Reloads the client description for the stored client id and replaces the stored one, so a
     * later findMenuRoot sees the refreshed menu roots.
     */
    public DTOClientDescription doRefreshClientInfo() throws Exception {
        try {
            DTOInfoResponse resp = api.getClientInfo(clientDescription.getClient().getId(), false);
            if (!processResponse(resp.getResult())) {
                return null;
            }
            this.clientDescription = (DTOClientDescription) resp.getData();
            return clientDescription;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Second half of doLogin when a PIN is required. The password is hashed again here because
     * doLogin did not keep the hash, and the credentials are stored only after the PIN is
     * accepted; any exception clears them.
     */
    public DTOClientDescription doLoginPin(DTOLoginPin loginPin, String login, String password, String pin) throws Exception {
        UserHelper userHelper = UserHelper.getInstance();
        try {
            String pinHash = HashUtils.createMd5Hash(pin);

            DTOLoginConfirm confirm = new DTOLoginConfirm(loginPin.getClient(), pinHash);

            DTOLoginResponse resp = api.confirmLogin(loginPin.getId(), confirm);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            this.clientDescription = (DTOClientDescription) resp.getData();

            String passHash = HashUtils.createMd5Hash(password);
            userHelper.setUserCredetials(login, passHash);

            return clientDescription;

        } catch (KeeperApiException | IOException ex) {
            userHelper.clearUserCredetials();
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Clears stored credentials before registering, so the headers helper sends empty login and
     * password for this request. The returned info supplies the action that doRegisterPin
     * confirms.
     */
    public DTORegistrationInfo doRegister(String login) throws Exception {
        UserHelper userHelper = UserHelper.getInstance();

        try {
            UserHelper.getInstance().clearUserCredetials();
            DTORegistration dtor = new DTORegistration(login);
            DTORegistrationResponse resp = api.createAccount(dtor);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTORegistrationInfo) resp.getData();
        } catch (KeeperApiException | IOException ex) {
            userHelper.clearUserCredetials();
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Returns true on success and null for a non-throwing error code; it never returns false.
     */
    public Boolean doRegisterPin(DTORegistrationInfo regPin, String pin) throws Exception {
        UserHelper userHelper = UserHelper.getInstance();

        try {
            String pinHash = HashUtils.createMd5Hash(pin);

            DTOPinConfirm confirm = new DTOPinConfirm(pinHash);

            DTOResponse resp = api.confirmRegister(regPin.getActionPinAccept(), confirm);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return true;

        } catch (KeeperApiException | IOException ex) {
            userHelper.clearUserCredetials();
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Clears credentials, then sends the login with the hashed secret word; returns the code field
     * of the recovery info.
     */
    public String doRecover(String login, String secret) throws Exception {
        UserHelper userHelper = UserHelper.getInstance();

        try {
            UserHelper.getInstance().clearUserCredetials();
            String passHash = HashUtils.createMd5Hash(secret);

            DTOSRecovery dtor = new DTOSRecovery(login, passHash);
            DTORecoveryResponse resp = api.recoverPasswordSecure(dtor);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            DTORecoveryInfo reg = (DTORecoveryInfo) resp.getData();

            return reg.getCode();
        } catch (KeeperApiException | IOException ex) {
            userHelper.clearUserCredetials();
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Asks for the processing points of this terminal, so setTerminalListener must have been
     * called with a listener whose point info is available.
     */
    public DTOPoints doGetPoints() throws Exception {
        try {
            DTOPointsResponse resp = api.getProcessingPoints(false, null, null, terminalListener.getPointInfo().getPointId());
            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOPoints) resp.getData();
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    public DTOPrivate doGetPrivate() throws Exception {
        try {
            DTOPrivateResponse resp = api.getPrivate(clientDescription.getClient().getId());

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOPrivate) resp.getData();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Sends the edited profile and returns the profile data from the reply, or null for a
     * non-throwing error code.
     */
    public DTOPrivate doUpdatePrivate(DTOPrivate pr) throws Exception {
        try {
            DTOPrivateResponse resp = api.saveProfile(clientDescription.getClient().getId(), pr);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOPrivate) resp.getData();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Sends a change request for the email address; the result says only whether the request was
     * accepted.
     */
    public boolean doUpdateEmail(String email) throws Exception {

        try {

            DTOResponse resp = api.createRequestEmailChange(clientDescription.getClient().getId(), new DTOEmailChange(email));

            if (!processResponse(resp.getResult())) {
                return false;
            }
            return true;

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Sends the new phone number with the hashed secret word and returns the DTOPin data from the
     * reply.
     */
    public DTOPin doUpdatePhone(String phone, String secret) throws Exception {

        try {

            String secretHash = HashUtils.createMd5Hash(secret);

            DTOChangeNumberResponse resp = api.changeNumber(clientDescription.getClient().getId(), new DTOChangeNumber(phone, secretHash));

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOPin) resp.getData();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Both the old and the new password are hashed before sending; the reply's data is returned as
     * DTOPin.
     */
    public DTOPin doUpdatePassword(String oldPassword, String newPassword) throws Exception {

        try {

            String oldHash = HashUtils.createMd5Hash(oldPassword);
            String newHash = HashUtils.createMd5Hash(newPassword);

            DTOChangePasswordResponse resp = api.changePassword(clientDescription.getClient().getId(), new DTOChangePassword(oldHash, newHash));

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOPin) resp.getData();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * A null password is sent as a null hash and does not fail; the secret word is always hashed.
     */
    public boolean doUpdatePayPassword(short type, String password, String secret) throws Exception {
        try {
            String passwordHash = password == null ? null : HashUtils.createMd5Hash(password);
            String secretHash = HashUtils.createMd5Hash(secret);
            DTOResponse resp = api.changePayPassword(clientDescription.getClient().getId(), new DTOChangePayPasswordSecure(type, passwordHash, secretHash));

            if (!processResponse(resp.getResult())) {
                return false;
            }
            return true;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }

    }

    /**
     * Sends one PIN hash, or two when pin2 is given; returns true on success and null for a
     * non-throwing error code.
     */
    public Boolean doConfirmPin(long pinId, String pin1, String pin2) throws Exception {

        try {
            DTOPinConfirm confirm;

            String pin1Hash = HashUtils.createMd5Hash(pin1);

            if (pin2 != null) {
                String pin2Hash = HashUtils.createMd5Hash(pin2);
                confirm = new DTOPinConfirm(pin1Hash, pin2Hash);
            } else {
                confirm = new DTOPinConfirm(pin1Hash);
            }

            DTOResponse resp = api.confirmPinOperation(clientDescription.getClient().getId(), pinId, confirm);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return true;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Like doConfirmPin, returns Boolean true or null, never false.
     */
    public Boolean doUpdateAuthType(short type) throws Exception {
        try {
            DTOResponse resp = api.changeLoginType(clientDescription.getClient().getId(), new DTOChangeLoginType(type));
            if (!processResponse(resp.getResult())) {
                return null;
            }
            return true;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    public DTOSubscribe doGetSubscribes() throws Exception {
        try {
            DTOSubscribeResponse resp = api.getNotify(clientDescription.getClient().getId());
            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOSubscribe) resp.getData();
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    /**
     * Copies each subscription's message type, event type and selected flag into the save form in
     * list order; an empty list sends an empty save request.
     */
    public Boolean doUpdateSubscribe(List<DTOSubscribeOne> slist) throws Exception {
        try {
            List<DTOSubscribeOneSave> opList = new ArrayList<>(slist.size());
            slist.stream().forEach((i) -> {
                opList.add(new DTOSubscribeOneSave(i.getMessageType(), i.getEventType(), i.isSelected()));
            });
            DTOSubscribeSave ss = new DTOSubscribeSave(opList);

            DTOSaveSubscribeResponse resp = api.saveSubscribes(clientDescription.getClient().getId(), ss);
            if (!processResponse(resp.getResult())) {
                return null;
            }
            return true;
        } catch (KeeperApiException | IOException ex) {
            log.error(ex);
            throw ex;
        }
    }

    public DTOReference getReferences() {
        return references;
    }

    /**
     * @return the clientDescription
     */
    public DTOClientDescription getClientDescription() {
        return clientDescription;
    }

    /**
     * @param imgPath the imgPath to set
     */
    public void setImgPath(File imgPath) {
        this.imgPath = imgPath;
    }

    /**
     * @return the imgPath
     */
    public File getImgPath() {
        return imgPath;
    }

    /**
     * @return the terminalListener
     */
    public AtmAPI getTerminalListener() {
        return terminalListener;
    }

    /**
     * @param terminalListener the terminalListener to set
     */
    public void setTerminalListener(AtmAPI terminalListener) {
        this.terminalListener = terminalListener;
    }

    /**
     * @return the keeperModule
     */
    public KeeperModuleImpl getKeeperModule() {
        return keeperModule;
    }

    /**
     * @param keeperModule the keeperModule to set
     */
    public void setKeeperModule(KeeperModuleImpl keeperModule) {
        this.keeperModule = keeperModule;
    }

    /**
     * Forgets the client description and the stored credentials; after this, calls that read the
     * client id need a new login first.
     */
    public void logout() {
        clientDescription = null;
        UserHelper userHelper = UserHelper.getInstance();
        userHelper.clearUserCredetials();
    }

    /**
     * Unlike most wrappers, this one logs every failure and returns null instead of throwing, so
     * callers cannot tell a failure from a non-200 reply.
     */
    public Collection<DTOVHistory> doHistoryLast(Long lastId, short pageSize) {
        try {
            DTOHistoryChange dtoHistoryChange = new DTOHistoryChange();
            dtoHistoryChange.setLastId(lastId);
            dtoHistoryChange.setLimit(pageSize);
            DTOHistoryChangeResponse resp = api.getOperations(clientDescription.getClient().getId(), dtoHistoryChange);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (Collection<DTOVHistory>) resp.getData();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex, ex);
            return null;
        }
    }

    /**
     * Also returns null on failure instead of throwing; the page index the caller passes starts at
     * zero and the API's starts at one.
     */
    public Collection<DTOVHistory> doHistory(int page, short pageSize, LocalDate fromDate, LocalDate toDate) {

        try {
            DTOHistory dtoHistory = new DTOHistory();
            // Shifts to the API's one-based page number: page 0 becomes 1.
            dtoHistory.setPage(page + 1);
            dtoHistory.setPageSize(pageSize);

            Date startDate;
            Date endDate;
            if (fromDate == null) {
                // With no start date, the range begins in GMT at year 2000, month index 0, day 1;
                // Calendar.set leaves the hour and minute fields as they were when the Calendar
                // was created.
                Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal1.set(2000, 0, 1);
                startDate = cal1.getTime();
            } else {
                startDate = Date.from(fromDate.atStartOfDay().atZone(ZoneId.of("GMT")).toInstant());
            }
            if (toDate == null) {
                // With no end date, the range ends one day after the current moment, so operations
                // made today are included.
                Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal2.add(Calendar.DAY_OF_MONTH, 1);
                endDate = cal2.getTime();
            } else {
                // The end is midnight GMT at the start of the day after toDate, so operations
                // during toDate itself fall inside the range.
                endDate = Date.from(toDate.plusDays(1).atStartOfDay().atZone(ZoneId.of("GMT")).toInstant());
            }
            log.debug("startDate:" + startDate);
            log.debug("endDate:" + endDate);

            dtoHistory.setStartDate(startDate);
            dtoHistory.setEndDate(endDate);
            DTOHistoryPagerResponse resp = api.getOperationsPager(clientDescription.getClient().getId(), dtoHistory);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            // Only the values of the pager are returned; page counts and totals in the pager are
            // dropped.
            DTOPager<DTOVHistory> res = (DTOPager<DTOVHistory>) resp.getData();
            return res.getValues();

        } catch (KeeperApiException | IOException ex) {
            log.error(ex, ex);
            return null;
        }
    }

    /**
     * Lists every template of the stored client, with no service filter.
     */
    public Collection<DTOTemplateInfo> doTemplates() throws Exception {
        try {
            DTOTemplatesResponse resp = api.getTemplates(clientDescription.getClient().getId(), null, null);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            return (Collection<DTOTemplateInfo>) resp.getData();
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Takes the client id as an argument, so it does not depend on the stored client description;
     * a null serviceId is passed on as given.
     */
    public Collection<DTOTemplateInfo> doTemplates(long clientId, Integer serviceId) throws Exception {
        try {
            DTOTemplatesResponse resp = api.getTemplates(clientId, null, serviceId);

            if (!processResponse(resp.getResult())) {
                return null;
            }

            return (Collection<DTOTemplateInfo>) resp.getData();
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Returns null both for a non-200 reply and for any exception, which is logged.
     */
    public Collection<DTOAutoPaymentInfo> doAutoPayments() {
        try {
            DTOAutoPaymentsResponse resp = api.getAutoPayments(clientDescription.getClient().getId());

            if (!processResponse(resp.getResult())) {
                return null;
            }

            return (Collection<DTOAutoPaymentInfo>) resp.getData();
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            return null;
        }
    }

    /**
     * Makes a named template from an existing operation; the created template from the reply is
     * not returned.
     */
    public boolean createTemplate(Long operationId, String tplName) throws Exception {
        try {
            DTOTemplateResponse resp = api.createTemplateByOperation(
                    clientDescription.getClient().getId(),
                    operationId,
                    new DTOBlankTemplate(tplName));

            if (!processResponse(resp.getResult())) {
                return false;
            }
            return true;
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Returns the updated template from the reply, or null for a non-throwing error code.
     */
    public DTOTemplateInfo editTemplate(Long tplId, DTOTemplate tpl) throws Exception {
        try {
            DTOTemplateResponse resp = api.editTemplate(
                    clientDescription.getClient().getId(),
                    tplId,
                    tpl);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOTemplateInfo) resp.getData();

        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    public DTOTemplateInfo addTemplate(DTOTemplate tpl) throws Exception {
        try {
            DTOTemplateResponse resp = api.createTemplate(
                    clientDescription.getClient().getId(),
                    tpl);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOTemplateInfo) resp.getData();

        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Returns false only for a non-throwing error code; a missing template that the server reports
     * with 400 or 422 throws instead.
     */
    public boolean removeTemplate(Long tplId) throws Exception {
        try {
            DTOResponse resp = api.removeTemplate(clientDescription.getClient().getId(), tplId);
            if (!processResponse(resp.getResult())) {
                return false;
            }
            return true;
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Sends the new autopayment settings for the given id and returns the updated autopayment from
     * the reply.
     */
    public DTOAutoPaymentInfo editAutopay(Long apayId, DTOAutoPayment apay) throws Exception {
        try {
            DTOAutoPaymentResponse resp = api.editAutoPayment(
                    clientDescription.getClient().getId(),
                    apayId,
                    apay);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOAutoPaymentInfo) resp.getData();

        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    public DTOAutoPaymentInfo addAutopay(DTOAutoPayment apay) throws Exception {
        try {
            DTOAutoPaymentResponse resp = api.createAutoPayment(
                    clientDescription.getClient().getId(),
                    apay);

            if (!processResponse(resp.getResult())) {
                return null;
            }
            return (DTOAutoPaymentInfo) resp.getData();

        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Follows the same pattern as removeTemplate for autopayments.
     */
    public boolean removeAutopay(Long apayId) throws Exception {
        try {
            DTOResponse resp = api.removeAutoPayment(clientDescription.getClient().getId(), apayId);
            if (!processResponse(resp.getResult())) {
                return false;
            }
            return true;
        } catch (IOException | KeeperApiException ex) {
            log.error(ex, ex);
            throw ex;
        }
    }

    /**
     * Finds the first operation type in the references whose code matches, then the first menu
     * root of the logged-in client for that type, and resolves its menu item through
     * ReferencesHelper. Returns null when no type matches, when nobody is logged in, or when the
     * client has no root for that type.
     */
    public MenuItem findMenuRoot(String code) {
        log.debug("findMenuRoot:" + code);
        Collection<OperationType> operationTypes = references.getOperationTypes();
        OperationType paymentType = null;
        for (OperationType ot : operationTypes) {
            if (ot.getCode().equals(code)) {
                paymentType = ot;
                break;
            }
        }

        // The client check is needed because menu roots come from the stored client description,
        // which is null before login and after logout.
        if ((paymentType != null) && (clientDescription != null)) {
            log.debug("paymentType:" + paymentType);
            Collection<OperationTypeMenuRoot> menuRoot = this.clientDescription.getMenuRoot();
            log.debug("menuRoot:" + menuRoot);
            for (OperationTypeMenuRoot ot : menuRoot) {
                if (ot.getOperationType().getId().equals(paymentType.getId())) {
                    log.debug("FOUND!:" + ot);
                    log.debug("MenuItem:" + ot.getMenuItem());
                    MenuItem mi = ReferencesHelper.getInstance().getMenuItemsHolder().getItem(ot.getMenuItem());
                    log.debug("MenuItem from references:" + mi);
                    return mi;
                }
            }
        }

        return null;
    }

    /**
     * Отфильтровывает комиссии по источнику движения денег (нал/ безнал). Если
     * шаблон не использует источник движения денег (нал/безнал), берется
     * источник по умолчанию (0)
     *
     * @param commissionInfo - шаблон комиссии, нужен для определения
     * использования источника движения денег (нал/безнал)
     * @param commissions - список комиссий, который нужно отфильтровать
     * @param processingPaymentSource - источник движения денег (нал/безнал)
     * @return - список комиссий, содержащий только комиссии с выбранным
     * источником движения денег
     */
    private Set<Commission> filterCommissions(final CommissionInfo commissionInfo, final Set<Commission> commissions, final short processingPaymentSource) {
        // A TreeSet orders the result by Commission's natural ordering; with null input the result
        // is an empty set, never null.
        TreeSet<Commission> filtered = new TreeSet<>();

        if (commissions != null) {
            // идентификатор источника движения денег
            short idProcessingCashSource = (commissionInfo.getCommissionProfile().getUsePaymentSources() != null
                    && commissionInfo.getCommissionProfile().getUsePaymentSources())
                    ? processingPaymentSource // используем processingPaymentSource из аргумента
                    : 0; // используем в комиссиях значение по умолчанию

            for (Commission commission : commissions) {
                // Steps without a payment source are dropped even when the default source 0 is
                // chosen. For example, a profile with usePaymentSources true and argument 2 keeps
                // only steps whose source id is 2, and a profile with the flag false or null keeps
                // only source 0.
                if (commission.getProcessingPaymentSource() != null && (commission.getProcessingPaymentSource().getId() == idProcessingCashSource)) {
                    filtered.add(commission);
                }
            };
        }

        return filtered;
    }

    /**
     * Works in one of two modes. When the outcome is positive, it asks the calculator for the
     * income needed to pay out that outcome and treats the difference as the commission; otherwise
     * it calculates from the income. Only the main commission info has its steps filtered; the
     * minimum and maximum infos are passed through unchanged.
     */
    public SumResult calcCommission(DTOSum sum,
            CommissionInfo commissionInfo,
            CommissionInfo minCommissionInfo,
            CommissionInfo maxCommissionInfo,
            short processingPaymentSourceId) {

        CommissionCalculator commissionCalculator = new CommissionCalculator();
        CommissionInfo commInfo = commissionInfo;

        // отфильтровываем комиссии, чтобы в расчете использовалась единственно коректная комиссия в зависимости от источника движения денег (нал/ безнал)
        if (commInfo != null && commInfo.getSteps() != null) {
            Set<Commission> commissions = commInfo.getSteps();
            // A new CommissionInfo keeps the original profile and replaces only the steps, so the
            // argument object is left as it was.
            commInfo = new CommissionInfo(commInfo.getCommissionProfile(), filterCommissions(commInfo, commissions, processingPaymentSourceId));
        }

        // The outcome takes precedence when both sums are set. For example, if the outcome is 1000
        // and the calculator returns an income of 1030, the result is SumResult(1000, 30, 0).
        if (sum.getOutcome() > 0) {
            int sumOut = sum.getOutcome();
            int sumIncome = commissionCalculator.calculateIncome(sumOut, commInfo, minCommissionInfo, maxCommissionInfo, null, processingPaymentSourceId);
            int sumComm = sumIncome - sumOut;
            return new SumResult(sumOut, sumComm, 0);
        }

        return commissionCalculator.calculate(sum.getIncome(), commInfo, minCommissionInfo, maxCommissionInfo, null, processingPaymentSourceId);
    }

    /**
     * Supplies the headers for every request made by the API client. It is an inner class so it
     * can use this Global's logger and keeperModule.
     */
    class LocalRequestHeadersHelper implements RequestHeadersHelper {

        public LocalRequestHeadersHelper() {
            log.debug("LocalRequestHeadersHelper()");
        }

        @Override
        public String getClientLogin() {
            // Returns an empty string when no login is stored, such as before login or after
            // logout, so requests still carry a value.
            String login = UserHelper.getInstance().getClientLogin();
            if (login != null) {
                return login;
            }
            return "";
        }

        @Override
        public String getClientPassword() {
            // This is the stored hash, not the plain password, and it is empty when nothing is
            // stored.
            String pwd = UserHelper.getInstance().getClientPasswordHash();
            if (pwd != null) {
                return pwd;
            }
            return "";
        }

        @Override
        public String getUUID() {
            return "TERMINAL_UUID_PLACEHOLDER";
        }

        @Override
        public long getReferenceVersion() {
            // Sends the version ReferencesHelper currently holds, which downloadReference changes
            // through updateReferences.
            return ReferencesHelper.getInstance().getVersion();
        }

        @Override
        public String getApiUser() {
            return "API_USER_PLACEHOLDER";
        }

        @Override
        public String getApiPassword() {
            return "API_PASSWORD_PLACEHOLDER";
        }

        @Override
        public String getApiVersion() {
            return "1.0.10.0";
        }

        @Override
        public String getClientVersion() {
            return "2.7.2";
        }

        @Override
        public InterfaceType getInterfaceType() {
            return InterfaceType.TERMINAL;
        }

        @Override
        public String getSecretKey() {
            return "SECRET_KEY_PLACEHOLDER";
        }

        @Override
        public String getLocale() {
            // Taken from the JVM default locale at each call, so changing the default changes
            // later requests.
            return Locale.getDefault().toString();
        }

        /**
         * Runs the reference updater on the calling thread before returning, so setKeeperModule
         * must have been called first.
         */
        @Override
        public void onUpdateReferenceRequired() {
            log.info("----------------------");
            log.info("onUpdateReferenceRequired()");
            keeperModule.getReferenceUpdater().run();
            log.info("----------------------");
        }

        /**
         * Account updates pushed by the API are ignored.
         */
        @Override
        public void onClientAccountsUpdated(Collection<ClientAccount> clientAccounts) {
        }

        /**
         * Request text is logged only at trace level, so it appears only when the keeper logger is
         * set that low.
         */
        @Override
        public void logRequest(String logInfo) {
            log.trace("REQUEST:");
            log.trace(logInfo);
        }

    }
}
