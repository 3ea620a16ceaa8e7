// Stand-in for the SmartKeeper API client KeeperApi: HTTP + JSON calls to the Keeper server, one method per call the module makes.
package ru.softlogic.smartkeeper.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.softlogic.keeper.api.model.DTOHistory;
import ru.softlogic.keeper.api.model.DTOHistoryChange;
import ru.softlogic.keeper.api.model.DTOPager;
import ru.softlogic.keeper.api.model.DTOResponse;
import ru.softlogic.keeper.api.model.DTOResult;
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
import ru.softlogic.keeper.api.model.client.domain.DTOSecureLogin;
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
import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;

public class KeeperApi {

    /** Reply header carrying the server's reference version. */
    public static final String REFERENCE_VERSION = "X-Reference-Version";
    private static final String REFERENCES = "/references";

    private final ObjectMapper mapper = ObjectMapperFactory.getInstance();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final RequestHeadersHelper helper;
    private final String url;
    private final boolean log;

    KeeperApi(RequestHeadersHelper helper, String url, boolean log) {
        this.helper = helper;
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.log = log;
    }

    public DTOReferenceResponse getReferences(boolean full, boolean deleted) throws IOException {
        return call(DTOReferenceResponse.class, REFERENCES + query("full", full, "deleted", deleted), null, type(DTOReference.class));
    }

    public DTOPointsResponse getProcessingPoints(boolean all, Double latitude, Double longitude, Integer pointId) throws IOException {
        return call(DTOPointsResponse.class, "/points" + query("all", all, "lat", latitude, "lon", longitude, "point", pointId), null, type(DTOPoints.class));
    }

    public DTOResponse isClientExists(String login) throws IOException {
        return call(DTOResponse.class, "/clients/exists" + query("login", login), null, type(Object.class));
    }

    public DTORegistrationResponse createAccount(DTORegistration registration) throws IOException {
        return call(DTORegistrationResponse.class, "/clients/register", registration, type(DTORegistrationInfo.class));
    }

    public DTOResponse confirmRegister(Long actionPinAccept, DTOPinConfirm confirm) throws IOException {
        return call(DTOResponse.class, "/clients/register/" + actionPinAccept + "/confirm", confirm, type(Object.class));
    }

    public DTOSecureLoginResponse secureLogin(DTOLogin login) throws IOException {
        return call(DTOSecureLoginResponse.class, "/clients/login", login, type(DTOSecureLogin.class));
    }

    public DTOLoginResponse confirmLogin(Long loginPinId, DTOLoginConfirm confirm) throws IOException {
        return call(DTOLoginResponse.class, "/clients/login/" + loginPinId + "/confirm", confirm, type(DTOClientDescription.class));
    }

    public DTORecoveryResponse recoverPasswordSecure(DTOSRecovery recovery) throws IOException {
        return call(DTORecoveryResponse.class, "/clients/recover", recovery, type(DTORecoveryInfo.class));
    }

    public DTOInfoResponse getClientInfo(long clientId, boolean full) throws IOException {
        return call(DTOInfoResponse.class, client(clientId, "/info") + query("full", full), null, type(DTOClientDescription.class));
    }

    public DTOResponse saveSecretWord(long clientId, DTOChangeSecretKey secret) throws IOException {
        return call(DTOResponse.class, client(clientId, "/secret"), secret, type(Object.class));
    }

    public DTOPaymentResponse createPayment(long clientId, DTOPayment payment) throws IOException {
        return call(DTOPaymentResponse.class, client(clientId, "/payments"), payment, type(DTOOperationInformation.class));
    }

    public DTOHistoryChangeResponse getOperations(long clientId, DTOHistoryChange change) throws IOException {
        return call(DTOHistoryChangeResponse.class, client(clientId, "/operations"), change, list(DTOVHistory.class));
    }

    public DTOHistoryPagerResponse getOperationsPager(long clientId, DTOHistory history) throws IOException {
        return call(DTOHistoryPagerResponse.class, client(clientId, "/operations/pager"), history,
                mapper.getTypeFactory().constructParametricType(DTOPager.class, DTOVHistory.class));
    }

    public DTOTemplatesResponse getTemplates(long clientId, Long templateId, Integer serviceId) throws IOException {
        return call(DTOTemplatesResponse.class, client(clientId, "/templates") + query("template", templateId, "service", serviceId), null, list(DTOTemplateInfo.class));
    }

    public DTOTemplateResponse createTemplate(long clientId, DTOTemplate template) throws IOException {
        return call(DTOTemplateResponse.class, client(clientId, "/templates/create"), template, type(DTOTemplateInfo.class));
    }

    public DTOTemplateResponse createTemplateByOperation(long clientId, Long operationId, DTOBlankTemplate template) throws IOException {
        return call(DTOTemplateResponse.class, client(clientId, "/templates/operation/" + operationId), template, type(DTOTemplateInfo.class));
    }

    public DTOTemplateResponse editTemplate(long clientId, Long templateId, DTOTemplate template) throws IOException {
        return call(DTOTemplateResponse.class, client(clientId, "/templates/" + templateId + "/edit"), template, type(DTOTemplateInfo.class));
    }

    public DTOResponse removeTemplate(long clientId, Long templateId) throws IOException {
        return call(DTOResponse.class, client(clientId, "/templates/" + templateId + "/remove"), null, type(Object.class));
    }

    public DTOAutoPaymentsResponse getAutoPayments(long clientId) throws IOException {
        return call(DTOAutoPaymentsResponse.class, client(clientId, "/autopayments"), null, list(DTOAutoPaymentInfo.class));
    }

    public DTOAutoPaymentResponse createAutoPayment(long clientId, DTOAutoPayment autoPayment) throws IOException {
        return call(DTOAutoPaymentResponse.class, client(clientId, "/autopayments/create"), autoPayment, type(DTOAutoPaymentInfo.class));
    }

    public DTOAutoPaymentResponse editAutoPayment(long clientId, Long autoPaymentId, DTOAutoPayment autoPayment) throws IOException {
        return call(DTOAutoPaymentResponse.class, client(clientId, "/autopayments/" + autoPaymentId + "/edit"), autoPayment, type(DTOAutoPaymentInfo.class));
    }

    public DTOResponse removeAutoPayment(long clientId, Long autoPaymentId) throws IOException {
        return call(DTOResponse.class, client(clientId, "/autopayments/" + autoPaymentId + "/remove"), null, type(Object.class));
    }

    public DTOPrivateResponse getPrivate(long clientId) throws IOException {
        return call(DTOPrivateResponse.class, client(clientId, "/private"), null, type(DTOPrivate.class));
    }

    public DTOPrivateResponse saveProfile(long clientId, DTOPrivate profile) throws IOException {
        return call(DTOPrivateResponse.class, client(clientId, "/private/save"), profile, type(DTOPrivate.class));
    }

    public DTOResponse createRequestEmailChange(long clientId, DTOEmailChange change) throws IOException {
        return call(DTOResponse.class, client(clientId, "/email"), change, type(Object.class));
    }

    public DTOChangeNumberResponse changeNumber(long clientId, DTOChangeNumber change) throws IOException {
        return call(DTOChangeNumberResponse.class, client(clientId, "/phone"), change, type(DTOPin.class));
    }

    public DTOChangePasswordResponse changePassword(long clientId, DTOChangePassword change) throws IOException {
        return call(DTOChangePasswordResponse.class, client(clientId, "/password"), change, type(DTOPin.class));
    }

    public DTOResponse changePayPassword(long clientId, DTOChangePayPasswordSecure change) throws IOException {
        return call(DTOResponse.class, client(clientId, "/paypassword"), change, type(Object.class));
    }

    public DTOResponse confirmPinOperation(long clientId, long pinId, DTOPinConfirm confirm) throws IOException {
        return call(DTOResponse.class, client(clientId, "/pin/" + pinId + "/confirm"), confirm, type(Object.class));
    }

    public DTOResponse changeLoginType(long clientId, DTOChangeLoginType change) throws IOException {
        return call(DTOResponse.class, client(clientId, "/logintype"), change, type(Object.class));
    }

    public DTOSubscribeResponse getNotify(long clientId) throws IOException {
        return call(DTOSubscribeResponse.class, client(clientId, "/notify"), null, type(DTOSubscribe.class));
    }

    public DTOSaveSubscribeResponse saveSubscribes(long clientId, DTOSubscribeSave save) throws IOException {
        return call(DTOSaveSubscribeResponse.class, client(clientId, "/notify/save"), save, type(DTOSubscribe.class));
    }

    private <R extends DTOResponse> R call(Class<R> responseType, String path, Object body, JavaType dataType) throws IOException {
        String json = body == null ? "{}" : mapper.writeValueAsString(body);
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        String[][] headers = {
            {"X-Client-Login", helper.getClientLogin()}, {"X-Client-Password", helper.getClientPassword()},
            {"X-UUID", helper.getUUID()}, {REFERENCE_VERSION, String.valueOf(helper.getReferenceVersion())},
            {"X-Api-User", helper.getApiUser()}, {"X-Api-Password", helper.getApiPassword()},
            {"X-Api-Version", helper.getApiVersion()}, {"X-Client-Version", helper.getClientVersion()},
            {"X-Interface-Type", String.valueOf(helper.getInterfaceType())}, {"X-Secret-Key", helper.getSecretKey()},
            {"Accept-Language", helper.getLocale()}};
        StringBuilder described = new StringBuilder("POST ").append(url).append(path);
        for (String[] h : headers) {
            String value = enc(Objects.toString(h[1], ""));
            rb.header(h[0], value);
            described.append("\n").append(h[0]).append(": ").append(h[0].contains("Password") || h[0].contains("Secret") ? "***" : value);
        }
        if (log) {
            helper.logRequest(described.append("\n").append(json).toString());
        }
        HttpResponse<String> reply;
        try {
            reply = http.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted: " + path);
        }
        JsonNode root;
        try {
            root = mapper.readTree(reply.body());
        } catch (IOException e) {
            throw new IOException("HTTP " + reply.statusCode() + " from " + path + ": not a Keeper reply", e);
        }
        R response = mapper.treeToValue(mapper.createObjectNode().set("result", root.path("result")), responseType);
        JsonNode data = root.path("data");
        if (!data.isMissingNode() && !data.isNull()) {
            response.setData(mapper.readerFor(dataType).readValue(data));
        }
        String version = reply.headers().firstValue(REFERENCE_VERSION).orElse(null);
        if (!path.startsWith(REFERENCES) && version != null && Long.parseLong(version) != helper.getReferenceVersion()) {
            try {
                helper.onUpdateReferenceRequired();
            } catch (RuntimeException e) {
                helper.logRequest("reference update failed: " + e);
            }
        }
        return response;
    }

    private JavaType type(Class<?> c) {
        return mapper.getTypeFactory().constructType(c);
    }

    private JavaType list(Class<?> c) {
        return mapper.getTypeFactory().constructCollectionType(List.class, c);
    }

    private static String client(long clientId, String rest) {
        return "/clients/" + clientId + rest;
    }

    /** ?name=value&... of the pairs whose value is not null. */
    private static String query(Object... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                sb.append(sb.length() == 0 ? "?" : "&").append(pairs[i]).append('=').append(enc(pairs[i + 1].toString()));
            }
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }
}
