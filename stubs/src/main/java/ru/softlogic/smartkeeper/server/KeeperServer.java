// Stand-in for the SmartKeeper server: an in-memory Keeper server on 127.0.0.1 (com.sun.net.httpserver), seeded from keeper-seed.json.
package ru.softlogic.smartkeeper.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.softlogic.smartkeeper.api.KeeperApi;
import ru.softlogic.smartkeeper.api.jackson.ObjectMapperFactory;
import ru.softlogic.smartkeeper.api.utils.HashUtils;

public class KeeperServer {

    private static final ObjectMapper M = ObjectMapperFactory.getInstance();
    private static final Random RANDOM = new SecureRandom();
    private static final ZoneId ZONE = ZoneId.systemDefault();
    /** Fields of the seed's rows that name another row by id, and the collection of that row. */
    private static final Map<String, String> LINKS = Map.of("service", "services", "operationType", "operationTypes",
            "commissionProfile", "commissionProfiles", "minCommissionProfile", "commissionProfiles",
            "maxCommissionProfile", "commissionProfiles", "cashSource", "cashSources",
            "processingPaymentSource", "paymentSources", "cashSourceMenuProfile", "cashSourceMenuProfiles");

    private final HttpServer http;
    private final JsonNode seed;
    private final ObjectNode refs;
    private final Map<String, Map<Long, ObjectNode>> index = new HashMap<>();
    private final Map<Long, ObjectNode> clients = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> pins = new HashMap<>();
    private final List<ObjectNode> registrationRequests = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private String regLogic;
    private long seq = 10000;
    private int messageSeq;

    private record Req(long[] p, Map<String, String> q, JsonNode b, ObjectNode c) {
    }

    private interface Handler {
        Object handle(Req r) throws Fail;
    }

    private record Route(Pattern pattern, boolean clientScoped, Handler handler) {
    }

    private static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static KeeperServer start(int port) throws IOException {
        return new KeeperServer(port);
    }

    private KeeperServer(int port) throws IOException {
        try (InputStream in = KeeperServer.class.getResourceAsStream("/keeper-seed.json")) {
            seed = M.readTree(in);
        }
        regLogic = seed.path("regLogic").asText("PinAccept");
        addRows("paymentSources", seed.get("paymentSources"));
        addRows("cashSourceMenuProfiles", seed.get("cashSourceMenuProfiles"));
        addRows("points", seed.get("points"));
        refs = seed.get("references").deepCopy();
        for (Iterator<Map.Entry<String, JsonNode>> it = refs.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isArray()) {
                addRows(e.getKey(), e.getValue());
            }
        }
        for (JsonNode c : seed.get("clients")) {
            loadClient(c.deepCopy());
        }
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The last SMS/e-mail line sent to this phone or address (null if none). */
    public synchronized String lastMessage(String to) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).matches("(SMS|E-mail) to " + Pattern.quote(to) + ":.*")) {
                return messages.get(i);
            }
        }
        return null;
    }

    /** The terminal's processing credits the client's wallet with the cash put in (a wallet top-up operation). */
    public synchronized void credit(String login, long cents) {
        ObjectNode c = byLogin(login);
        if (c == null || cents <= 0) {
            throw new IllegalArgumentException("cannot credit " + cents + " to " + login);
        }
        ObjectNode account = (ObjectNode) c.get("accounts").get(0);
        account.put("balance", account.get("balance").asLong() + cents);
        long receipt = idByCode("operationTypes", "RECEIPT");
        ObjectNode item = children(c.path("menuRoot").path(String.valueOf(receipt)).asLong()).stream()
                .filter(i -> i.has("service")).findFirst().orElseThrow();
        ObjectNode op = operation(c, item.get("id").asLong(), cents, 0, attrs(Map.of("id1", login)), System.currentTimeMillis());
        op.put("cashSource", idByCode("cashSources", "TERMINAL"));
    }

    public synchronized void setReferenceVersion(long version) {
        refs.put("version", version);
    }

    /** How an unknown login registers: PinAccept, Auto or Manual. */
    public synchronized void setRegLogic(String logic) {
        if (!List.of("PinAccept", "Auto", "Manual").contains(logic)) {
            throw new IllegalArgumentException("reg logic " + logic);
        }
        regLogic = logic;
    }

    // ---------------------------------------------------------------- calls

    private void routes() {
        on("/references", r -> refs);
        on("/points", this::points);
        on("/clients/exists", this::exists);
        on("/clients/register", this::register);
        on("/clients/register/{}/confirm", this::confirmRegister);
        on("/clients/login", this::login);
        on("/clients/login/{}/confirm", this::confirmLogin);
        on("/clients/recover", this::recover);
        on("/clients/{}/info", r -> description(r.c()));
        on("/clients/{}/secret", this::saveSecret);
        on("/clients/{}/payments", this::pay);
        on("/clients/{}/operations", this::operationsAfter);
        on("/clients/{}/operations/pager", this::operationsPage);
        on("/clients/{}/templates", this::templates);
        on("/clients/{}/templates/create", r -> templateInfo(addTemplate(r.c(), order(r.c(), r.b(), true))));
        on("/clients/{}/templates/operation/{}", this::templateOfOperation);
        on("/clients/{}/templates/{}/edit", this::editTemplate);
        on("/clients/{}/templates/{}/remove", r -> remove(r.c(), "templates", r.p()[1], "template"));
        on("/clients/{}/autopayments", r -> list(r.c(), "autopayments", this::autoPaymentInfo));
        on("/clients/{}/autopayments/create", r -> autoPaymentInfo(add(r.c(), "autopayments", autoPayment(r))));
        on("/clients/{}/autopayments/{}/edit", this::editAutoPayment);
        on("/clients/{}/autopayments/{}/remove", r -> remove(r.c(), "autopayments", r.p()[1], "autopayment"));
        on("/clients/{}/private", r -> r.c().get("private"));
        on("/clients/{}/private/save", this::saveProfile);
        on("/clients/{}/email", this::changeEmail);
        on("/clients/{}/phone", this::changeNumber);
        on("/clients/{}/password", this::changePassword);
        on("/clients/{}/paypassword", this::changePayPassword);
        on("/clients/{}/pin/{}/confirm", this::confirmPin);
        on("/clients/{}/logintype", this::changeLoginType);
        on("/clients/{}/notify", r -> M.createObjectNode().set("subscribes", r.c().get("subscribes")));
        on("/clients/{}/notify/save", this::saveSubscribes);
    }

    private void on(String path, Handler h) {
        routes.add(new Route(Pattern.compile(path.replace("{}", "(\\d+)")), path.startsWith("/clients/{}"), h));
    }

    private Object points(Req r) {
        List<ObjectNode> points = new ArrayList<>(index.get("points").values());
        Double lat = r.q().containsKey("lat") ? Double.valueOf(r.q().get("lat")) : null;
        Double lon = r.q().containsKey("lon") ? Double.valueOf(r.q().get("lon")) : null;
        if ((lat == null || lon == null) && r.q().containsKey("point")) {
            for (ObjectNode p : points) {
                if (p.get("idProcessing").asText().equals(r.q().get("point"))) {
                    lat = p.get("latitude").asDouble();
                    lon = p.get("longitude").asDouble();
                }
            }
        }
        if (lat != null && lon != null) {
            double la = lat, lo = lon;
            points.sort(Comparator.comparingDouble(p -> Math.hypot(p.get("latitude").asDouble() - la, p.get("longitude").asDouble() - lo)));
        }
        return M.createObjectNode().set("points", M.valueToTree(points));
    }

    private Object exists(Req r) throws Fail {
        if (byLogin(r.q().get("login")) == null) {
            throw new Fail(404, "Client " + r.q().get("login") + " is not registered");
        }
        return null;
    }

    private Object register(Req r) throws Fail {
        String login = r.b().path("login").asText();
        if (!login.matches("\\d{11}")) {
            throw new Fail(400, "The login must be a phone number of 11 digits");
        }
        if (byLogin(login) != null) {
            throw new Fail(422, "Client " + login + " is already registered");
        }
        ObjectNode info = M.createObjectNode().put("codeRegLogic", regLogic);
        switch (regLogic) {
            case "PinAccept": {
                String pin = digits(4);
                info.put("code", sms(login, "code " + pin));
                int passwordSms = ++messageSeq; // the id of the SMS that will bring the password
                ObjectNode p = pin("register", 0, HashUtils.createMd5Hash(pin)).put("login", login).put("passwordSms", passwordSms);
                info.put("actionPinAccept", p.get("id").asLong()).put("code2", String.valueOf(passwordSms));
                break;
            }
            case "Auto": {
                String password = digits(6);
                newClient(login, password);
                info.put("code", sms(login, "your Keeper password " + password));
                break;
            }
            default:
                registrationRequests.add(M.createObjectNode().put("login", login).put("date", System.currentTimeMillis()));
        }
        return info;
    }

    private Object confirmRegister(Req r) throws Fail {
        ObjectNode p = takePin(r.p()[0], "register", 0, r.b());
        if (byLogin(p.get("login").asText()) != null) {
            throw new Fail(422, "Client " + p.get("login").asText() + " is already registered");
        }
        String password = digits(6);
        newClient(p.get("login").asText(), password);
        send("SMS to " + p.get("login").asText() + ": your Keeper password " + password, "sms", p.get("passwordSms").asInt());
        return null;
    }

    private Object login(Req r) throws Fail {
        ObjectNode c = byLogin(r.b().path("login").asText());
        if (c == null || !c.get("passwordHash").asText().equals(r.b().path("password").asText())) {
            throw new Fail(401, "Wrong login or password");
        }
        if (ref("loginTypes", c.get("loginType").asLong()).path("usePin").asBoolean()) {
            String pin = digits(4);
            ObjectNode p = pin("login", c.get("id").asLong(), HashUtils.createMd5Hash(pin));
            ObjectNode dtoPin = M.createObjectNode().put("id", p.get("id").asLong()).put("client", c.get("id").asLong())
                    .put("msgCode", sms(c.get("login").asText(), "code " + pin));
            return M.createObjectNode().set("dtoPin", dtoPin);
        }
        return M.createObjectNode().set("dtoClientDescription", description(c));
    }

    private Object confirmLogin(Req r) throws Fail {
        ObjectNode p = takePin(r.p()[0], "login", r.b().path("client").asLong(), r.b());
        return description(clients.get(p.get("client").asLong()));
    }

    private Object recover(Req r) throws Fail {
        ObjectNode c = byLogin(r.b().path("login").asText());
        if (c == null) {
            throw new Fail(422, "Client " + r.b().path("login").asText() + " is not registered");
        }
        checkSecret(c, r.b());
        String password = digits(6);
        c.put("passwordHash", HashUtils.createMd5Hash(password));
        return M.createObjectNode().put("code", sms(c.get("login").asText(), "your new Keeper password " + password));
    }

    private Object saveSecret(Req r) throws Fail {
        String secret = r.b().path("secret").asText("");
        if (secret.isBlank()) {
            throw new Fail(400, "The secret word is empty");
        }
        r.c().put("secretHash", HashUtils.createMd5Hash(secret));
        return null;
    }

    private Object pay(Req r) throws Fail {
        ObjectNode c = r.c();
        ObjectNode o = order(c, r.b(), false);
        ObjectNode cs = row("cashSources", r.b().path("cashSource").asLong(), "cash source");
        ObjectNode account = account(c, o.get("clientAccount").asLong());
        long income = o.get("sum").get("income").asLong();
        String source = cs.get("code").asText();
        if (source.equals("KEEPER")) {
            long available = account.get("balance").asLong() - account.get("reserve").asLong();
            if (available < income) {
                throw new Fail(422, "Not enough money in the wallet: " + money(available) + " available, " + money(income) + " needed");
            }
            account.put("balance", account.get("balance").asLong() - income);
        } else if (!source.equals("TERMINAL")) {
            throw new Fail(422, cs.get("name").asText() + " payments are not available at this terminal");
        }
        ObjectNode op = operation(c, o.get("item").asLong(), o.get("sum").get("outcome").asLong(),
                o.get("sum").get("commission").asLong(), o.get("attrs"), System.currentTimeMillis());
        op.put("cashSource", cs.get("id").asLong()).put("operationNumber", r.b().path("operationNumber").asInt());
        ObjectNode service = ref("services", op.get("service").asLong());
        String check = String.join("\n", "Keeper payment No " + op.get("id").asLong(),
                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(op.get("dateAdd").asLong())),
                "Service: " + service.path("fullName").asText(service.get("name").asText()),
                "Account: " + r.b().path("account").path("account").asText(""),
                "Sum: " + money(op.get("sumOut").asLong()), "Commission: " + money(o.get("sum").get("commission").asLong()),
                "Total: " + money(income), "Paid from: " + cs.get("name").asText(),
                "Wallet balance: " + money(account.get("balance").asLong() - account.get("reserve").asLong()));
        return M.createObjectNode().put("check", check).set("operation", history(op).get("operation"));
    }

    private Object operationsAfter(Req r) throws Fail {
        int limit = r.b().path("limit").asInt();
        if (limit <= 0) {
            throw new Fail(400, "The limit must be positive");
        }
        Long lastId = r.b().hasNonNull("lastId") ? r.b().get("lastId").asLong() : null;
        return newestFirst(r.c()).stream().filter(o -> lastId == null || o.get("id").asLong() > lastId)
                .limit(limit).map(this::history).toList();
    }

    private Object operationsPage(Req r) throws Fail {
        int page = r.b().path("page").asInt();
        int size = r.b().path("pageSize").asInt();
        if (page < 1 || size < 1) {
            throw new Fail(400, "The page and the page size start at 1");
        }
        long from = r.b().hasNonNull("startDate") ? r.b().get("startDate").asLong() : Long.MIN_VALUE;
        long to = r.b().hasNonNull("endDate") ? r.b().get("endDate").asLong() : Long.MAX_VALUE;
        List<ObjectNode> values = newestFirst(r.c()).stream()
                .filter(o -> o.get("dateAdd").asLong() >= from && o.get("dateAdd").asLong() < to)
                .skip((long) (page - 1) * size).limit(size).map(this::history).toList();
        return M.createObjectNode().set("values", M.valueToTree(values));
    }

    private Object templates(Req r) {
        String id = r.q().get("template");
        String service = r.q().get("service");
        return list(r.c(), "templates", this::templateInfo).stream()
                .filter(t -> id == null || t.get("template").get("id").asText().equals(id))
                .filter(t -> service == null || t.get("template").get("service").get("id").asText().equals(service)).toList();
    }

    private Object templateOfOperation(Req r) throws Fail {
        ObjectNode op = find(r.c(), "operations", r.p()[1], "operation");
        ObjectNode t = M.createObjectNode().put("name", name(r.b()));
        for (String f : new String[] {"item", "service", "operationType", "clientAccount"}) {
            t.set(f, op.get(f));
        }
        t.set("sum", op.get("sum").deepCopy());
        t.set("attrs", op.get("attrs").deepCopy());
        return templateInfo(addTemplate(r.c(), t));
    }

    private Object editTemplate(Req r) throws Fail {
        ObjectNode t = find(r.c(), "templates", r.p()[1], "template");
        t.setAll(order(r.c(), r.b(), true));
        return templateInfo(t);
    }

    private ObjectNode autoPayment(Req r) throws Fail {
        ObjectNode a = order(r.c(), r.b(), true);
        JsonNode b = r.b();
        row("autoPaymentIntervals", b.path("autoPaymentInterval").path("id").asLong(), "autopayment interval");
        int hour = b.path("executeHour").asInt(-1);
        if (hour < 0 || hour > 23) {
            throw new Fail(400, "The hour must be from 0 to 23");
        }
        if (!b.hasNonNull("dbegin")) {
            throw new Fail(400, "The start date is empty");
        }
        return a.put("interval", b.get("autoPaymentInterval").get("id").asLong()).put("executeHour", hour)
                .put("dbegin", b.get("dbegin").asLong()).put("confirm", b.path("confirm").asBoolean())
                .set("dend", b.get("dend"));
    }

    private Object editAutoPayment(Req r) throws Fail {
        ObjectNode a = find(r.c(), "autopayments", r.p()[1], "autopayment");
        a.setAll(autoPayment(r));
        return autoPaymentInfo(a);
    }

    private Object saveProfile(Req r) throws Fail {
        ObjectNode p = r.b().deepCopy();
        if (p.path("lastName").asText("").isBlank() || p.path("firstName").asText("").isBlank()) {
            throw new Fail(400, "The last name and the first name are needed");
        }
        if (p.path("sex").asInt() < 0 || p.path("sex").asInt() > 2) {
            throw new Fail(400, "Unknown sex " + p.get("sex").asText());
        }
        if (p.hasNonNull("passportSerie") && !p.get("passportSerie").asText().matches("\\d{4}")) {
            throw new Fail(400, "Wrong passport series " + p.get("passportSerie").asText());
        }
        p.put("sex", p.path("sex").asInt());
        r.c().set("private", p);
        return p;
    }

    private Object changeEmail(Req r) throws Fail {
        String email = r.b().path("email").asText("");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Wrong e-mail address: " + email);
        }
        r.c().put("email", email);
        send("E-mail to " + email + ": the e-mail of Keeper client " + r.c().get("login").asText() + " is now " + email, "mail", ++messageSeq);
        return null;
    }

    private Object changeNumber(Req r) throws Fail {
        ObjectNode c = r.c();
        checkSecret(c, r.b());
        String phone = r.b().path("phone").asText("");
        if (!phone.matches("\\d{11}")) {
            throw new Fail(400, "The phone must be a number of 11 digits");
        }
        if (byLogin(phone) != null) {
            throw new Fail(422, "The phone " + phone + " belongs to a client already");
        }
        String pin1 = digits(4);
        String pin2 = digits(4);
        ObjectNode p = pin("phone", c.get("id").asLong(), HashUtils.createMd5Hash(pin1))
                .put("hash2", HashUtils.createMd5Hash(pin2)).put("phone", phone);
        String msg1 = sms(c.get("login").asText(), "code " + pin1);
        return M.createObjectNode().put("id", p.get("id").asLong()).put("msgCode1", msg1).put("msgCode2", sms(phone, "code " + pin2));
    }

    private Object changePassword(Req r) throws Fail {
        ObjectNode c = r.c();
        if (!c.get("passwordHash").asText().equals(r.b().path("oldPassword").asText())) {
            throw new Fail(401, "Wrong password");
        }
        String newHash = r.b().path("newPassword").asText("");
        if (newHash.isEmpty() || newHash.equals(c.get("passwordHash").asText())) {
            throw new Fail(400, "The new password must differ from the old one");
        }
        String pin = digits(4);
        ObjectNode p = pin("password", c.get("id").asLong(), HashUtils.createMd5Hash(pin)).put("newHash", newHash);
        return M.createObjectNode().put("id", p.get("id").asLong()).put("msgCode1", sms(c.get("login").asText(), "code " + pin));
    }

    private Object changePayPassword(Req r) throws Fail {
        ObjectNode c = r.c();
        checkSecret(c, r.b());
        int type = r.b().path("type").asInt(-1);
        if (type < 0 || type > 2) {
            throw new Fail(400, "Unknown pay password type " + type);
        }
        if (type == 1 && r.b().path("password").asText("").isEmpty()) {
            throw new Fail(400, "A static pay password is needed");
        }
        c.put("payPasswordType", type).set("payPasswordHash", type == 1 ? r.b().get("password") : null);
        return null;
    }

    private Object confirmPin(Req r) throws Fail {
        ObjectNode c = r.c();
        ObjectNode p = takePin(r.p()[1], null, c.get("id").asLong(), r.b());
        if (p.get("kind").asText().equals("password")) {
            c.put("passwordHash", p.get("newHash").asText());
        } else if (p.get("kind").asText().equals("phone")) {
            if (byLogin(p.get("phone").asText()) != null) {
                throw new Fail(422, "The phone " + p.get("phone").asText() + " belongs to a client already");
            }
            c.put("login", p.get("phone").asText());
        } else {
            throw new Fail(400, "Unknown PIN request " + r.p()[1]);
        }
        return null;
    }

    private Object changeLoginType(Req r) throws Fail {
        r.c().put("loginType", row("loginTypes", r.b().path("type").asLong(), "login type").get("id").asLong());
        return null;
    }

    private Object saveSubscribes(Req r) throws Fail {
        ArrayNode subscribes = (ArrayNode) r.c().get("subscribes");
        for (JsonNode s : r.b().path("subscribes")) {
            ObjectNode mt = row("messageTypes", s.path("messageType").asLong(), "message type");
            ObjectNode own = null;
            for (JsonNode o : subscribes) {
                if (o.get("messageType").asInt() == s.path("messageType").asInt() && o.get("eventType").asInt() == s.path("eventType").asInt()) {
                    own = (ObjectNode) o;
                }
            }
            if (own == null) {
                throw new Fail(400, "Unknown subscription " + mt.get("code").asText() + "/" + s.path("eventType").asInt());
            }
            if (!mt.path("clientChange").asBoolean() || !own.get("editable").asBoolean()) {
                throw new Fail(422, mt.get("name").asText() + " notifications of this kind can't be changed by the client");
            }
            own.put("selected", s.path("selected").asBoolean());
        }
        return M.createObjectNode().set("subscribes", subscribes);
    }

    // ---------------------------------------------------------------- state

    private void addRows(String collection, JsonNode rows) {
        Map<Long, ObjectNode> byId = index.computeIfAbsent(collection, k -> new LinkedHashMap<>());
        for (JsonNode row : rows) {
            ObjectNode o = (ObjectNode) row;
            LINKS.forEach((field, target) -> link(o, field, target));
            if (collection.equals("cashSourceMenu")) {
                link(o, "pid", "cashSourceMenu");
            }
            byId.put(o.get("id").asLong(), o);
        }
    }

    private void link(ObjectNode row, String field, String collection) {
        if (row.path(field).isNumber()) {
            row.set(field, ref(collection, row.get(field).asLong()).deepCopy());
        }
    }

    private ObjectNode ref(String collection, long id) {
        ObjectNode o = index.get(collection).get(id);
        if (o == null) {
            throw new IllegalStateException("no " + collection + " " + id);
        }
        return o;
    }

    private ObjectNode row(String collection, long id, String what) throws Fail {
        ObjectNode o = index.get(collection).get(id);
        if (o == null) {
            throw new Fail(400, "Unknown " + what + " " + id);
        }
        return o;
    }

    private long idByCode(String collection, String code) {
        return index.get(collection).values().stream().filter(o -> o.get("code").asText().equals(code)).findFirst().orElseThrow().get("id").asLong();
    }

    private List<ObjectNode> children(long pid) {
        return index.get("menuItems").values().stream().filter(i -> i.path("pid").asLong(-1) == pid).toList();
    }

    /** Seed form of a client (plain password and secret, dates as yyyy-MM-dd, operations by month) -> the client's state. */
    private void loadClient(ObjectNode c) {
        c.put("passwordHash", HashUtils.createMd5Hash(c.remove("password").asText()));
        JsonNode secret = c.remove("secret");
        c.put("secretHash", secret == null || secret.isNull() ? null : HashUtils.createMd5Hash(secret.asText()));
        JsonNode payPassword = c.remove("payPassword");
        c.put("payPasswordHash", payPassword == null ? null : HashUtils.createMd5Hash(payPassword.asText()));
        if (!c.has("subscribes")) {
            c.set("subscribes", seed.get("subscribes").deepCopy());
        }
        ObjectNode p = c.has("private") ? (ObjectNode) c.get("private") : c.putObject("private");
        if (!p.hasNonNull("sex")) {
            p.put("sex", 0);
        }
        for (String f : new String[] {"birthDate", "passportIssueDate"}) {
            if (p.path(f).isTextual()) {
                p.put(f, day(p.get(f).asText()));
            }
        }
        JsonNode ops = c.remove("operations");
        JsonNode tpls = c.remove("templates");
        JsonNode aps = c.remove("autopayments");
        c.putArray("operations");
        c.putArray("templates");
        c.putArray("autopayments");
        clients.put(c.get("id").asLong(), c);
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        for (int month = -1; month <= 0 && ops != null; month++) {
            List<JsonNode> ofMonth = new ArrayList<>();
            for (JsonNode o : ops) {
                if (o.path("month").asInt() == month) {
                    ofMonth.add(o);
                }
            }
            ZonedDateTime start = now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(month);
            long from = start.toInstant().toEpochMilli();
            long to = month == 0 ? now.toInstant().toEpochMilli() : start.plusMonths(1).toInstant().toEpochMilli();
            for (int i = 0; i < ofMonth.size(); i++) {
                JsonNode o = ofMonth.get(i);
                operation(c, o.get("item").asLong(), o.get("sum").asLong(), o.path("commission").asLong(), attrs(o.get("attrs")),
                        from + (to - from) * (i + 1) / (ofMonth.size() + 1)).put("state", o.path("state").asInt(6));
            }
        }
        for (JsonNode t : tpls == null ? M.createArrayNode() : tpls) {
            add(c, "templates", seedOrder(c, t));
        }
        for (JsonNode a : aps == null ? M.createArrayNode() : aps) {
            add(c, "autopayments", seedOrder(c, a).put("interval", a.get("interval").asLong())
                    .put("executeHour", a.get("executeHour").asInt()).put("dbegin", day(a.get("dbegin").asText())).putNull("dend"));
        }
    }

    private ObjectNode seedOrder(ObjectNode c, JsonNode t) {
        ObjectNode item = ref("menuItems", t.get("item").asLong());
        long out = t.get("sum").asLong();
        long commission = t.path("commission").asLong();
        ObjectNode o = M.createObjectNode().put("name", t.path("name").asText()).put("item", item.get("id").asLong())
                .put("service", item.get("service").get("id").asLong()).put("operationType", operationType(item))
                .put("clientAccount", c.get("accounts").get(0).get("id").asLong());
        o.putObject("sum").put("income", out + commission).put("outcome", out).put("commission", commission);
        return o.set("attrs", attrs(t.get("attrs")));
    }

    private void newClient(String login, String password) {
        ObjectNode c = seed.get("newClient").deepCopy();
        c.put("id", ++seq).put("login", login).put("password", password).put("email", "");
        c.putArray("accounts").addObject().put("id", ++seq).put("name", "Wallet").put("balance", c.path("balance").asLong()).put("reserve", 0);
        c.remove("balance");
        loadClient(c);
    }

    private ObjectNode byLogin(String login) {
        return clients.values().stream().filter(c -> c.get("login").asText().equals(login)).findFirst().orElse(null);
    }

    private ObjectNode account(ObjectNode c, long id) throws Fail {
        for (JsonNode a : c.get("accounts")) {
            if (a.get("id").asLong() == id) {
                return (ObjectNode) a;
            }
        }
        throw new Fail(400, "Unknown account " + id);
    }

    private ObjectNode operation(ObjectNode c, long itemId, long out, long commission, JsonNode attrs, long date) {
        ObjectNode item = ref("menuItems", itemId);
        ObjectNode op = M.createObjectNode().put("item", itemId).put("service", item.get("service").get("id").asLong())
                .put("operationType", operationType(item)).put("dateAdd", date).put("sumOut", out).put("state", 6)
                .put("clientAccount", c.get("accounts").get(0).get("id").asLong());
        op.putObject("sum").put("income", out + commission).put("outcome", out).put("commission", commission);
        op.set("attrs", attrs);
        return add(c, "operations", op);
    }

    private long operationType(ObjectNode item) {
        while (!item.has("operationType") && item.hasNonNull("pid")) {
            item = ref("menuItems", item.get("pid").asLong());
        }
        return item.get("operationType").get("id").asLong();
    }

    /** The order part of a payment, template or autopayment (DTOPayment, DTOTemplate, DTOAutoPayment), checked. */
    private ObjectNode order(ObjectNode c, JsonNode b, boolean named) throws Fail {
        JsonNode acc = b.path("account");
        ObjectNode item = row("menuItems", acc.path("menuItem").asLong(), "menu item");
        if (!item.has("service")) {
            throw new Fail(400, "Menu item " + item.get("name").asText() + " is not a service");
        }
        ObjectNode service = (ObjectNode) item.get("service");
        if (acc.hasNonNull("service") && acc.get("service").asLong() != service.get("id").asLong()) {
            throw new Fail(400, "Service " + acc.get("service").asLong() + " is not the one of menu item " + item.get("id").asLong());
        }
        if (!service.path("active").asBoolean(true)) {
            throw new Fail(422, "Service " + service.get("name").asText() + " is not available now");
        }
        long out = b.path("sum").path("outcome").asLong();
        long commission = b.path("sum").path("commission").asLong();
        long income = b.path("sum").path("income").asLong();
        int min = service.path("minSum").asInt();
        int max = service.path("maxSum").asInt();
        if (out <= 0 || commission < 0 || income != out + commission) {
            throw new Fail(400, "Wrong sum: " + money(out) + " + " + money(commission) + " != " + money(income));
        }
        if (out < min || (max > 0 && out > max)) {
            throw new Fail(422, "The sum for " + service.get("name").asText() + " must be from " + money(min) + " to " + money(max));
        }
        long accountId = b.hasNonNull("clientAccount") ? b.get("clientAccount").asLong() : c.get("accounts").get(0).get("id").asLong();
        ObjectNode o = M.createObjectNode().put("item", item.get("id").asLong()).put("service", service.get("id").asLong())
                .put("operationType", b.hasNonNull("operationType") ? row("operationTypes", b.get("operationType").asLong(), "operation type")
                        .get("id").asLong() : operationType(item))
                .put("clientAccount", account(c, accountId).get("id").asLong());
        if (named) {
            o.put("name", name(b)).put("active", b.path("active").asBoolean(true));
        }
        o.putObject("sum").put("income", income).put("outcome", out).put("commission", commission);
        ArrayNode attrs = o.putArray("attrs");
        for (JsonNode a : acc.path("attributes")) {
            attrs.addObject().put("name", a.path("key").asText()).put("title", a.path("keyTitle").textValue())
                    .put("value", a.path("value").textValue()).put("view", a.path("valueTitle").textValue());
        }
        return o;
    }

    private ObjectNode addTemplate(ObjectNode c, ObjectNode t) throws Fail {
        for (JsonNode o : c.get("templates")) {
            if (o.get("name").asText().equalsIgnoreCase(t.get("name").asText())) {
                throw new Fail(422, "A template named " + t.get("name").asText() + " exists already");
            }
        }
        return add(c, "templates", t);
    }

    private ObjectNode add(ObjectNode c, String list, ObjectNode o) {
        ((ArrayNode) c.get(list)).add(o.put("id", ++seq));
        return o;
    }

    private ObjectNode find(ObjectNode c, String list, long id, String what) throws Fail {
        for (JsonNode o : c.get(list)) {
            if (o.get("id").asLong() == id) {
                return (ObjectNode) o;
            }
        }
        throw new Fail(400, "Unknown " + what + " " + id);
    }

    private Object remove(ObjectNode c, String list, long id, String what) throws Fail {
        find(c, list, id, what);
        ArrayNode a = (ArrayNode) c.get(list);
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).get("id").asLong() == id) {
                a.remove(i);
            }
        }
        return null;
    }

    private interface View {
        ObjectNode of(ObjectNode o);
    }

    private List<ObjectNode> list(ObjectNode c, String list, View view) {
        List<ObjectNode> res = new ArrayList<>();
        c.get(list).forEach(o -> res.add(0, view.of((ObjectNode) o)));
        return res;
    }

    private List<ObjectNode> newestFirst(ObjectNode c) {
        List<ObjectNode> ops = new ArrayList<>();
        c.get("operations").forEach(o -> ops.add((ObjectNode) o));
        ops.sort(Comparator.comparingLong((ObjectNode o) -> o.get("dateAdd").asLong()).thenComparingLong(o -> o.get("id").asLong()).reversed());
        return ops;
    }

    private ObjectNode pin(String kind, long client, String hash) {
        ObjectNode p = M.createObjectNode().put("id", ++seq).put("kind", kind).put("client", client).put("hash", hash);
        pins.put(seq, p);
        return p;
    }

    /** Checks the PIN(s) of a pending request and takes it (kind null: any kind). */
    private ObjectNode takePin(long id, String kind, long client, JsonNode b) throws Fail {
        ObjectNode p = pins.get(id);
        if (p == null || (kind != null && !p.get("kind").asText().equals(kind)) || p.get("client").asLong() != client) {
            throw new Fail(400, "Unknown or used PIN request " + id);
        }
        if (!p.get("hash").asText().equals(b.path("pin").asText()) || (p.has("hash2") && !p.get("hash2").asText().equals(b.path("pin2").asText()))) {
            throw new Fail(401, "Wrong PIN");
        }
        pins.remove(id);
        return p;
    }

    private void checkSecret(ObjectNode c, JsonNode b) throws Fail {
        if (c.get("secretHash").isNull() || !c.get("secretHash").asText().equals(b.path("secret").asText())) {
            throw new Fail(401, "Wrong secret word");
        }
    }

    private String sms(String phone, String text) {
        return send("SMS to " + phone + ": " + text, "sms", ++messageSeq);
    }

    private String send(String line, String kind, int id) {
        line = line + " (" + kind + " " + id + ")";
        System.out.println(line);
        messages.add(line);
        return String.valueOf(id);
    }

    // ---------------------------------------------------------------- views (JSON of the model classes)

    private ObjectNode description(ObjectNode c) {
        ObjectNode d = M.createObjectNode();
        ObjectNode client = d.putObject("client").put("id", c.get("id").asLong()).put("login", c.get("login").asText())
                .put("email", c.path("email").asText("")).put("payPasswordType", c.get("payPasswordType").asInt());
        client.set("loginType", ref("loginTypes", c.get("loginType").asLong()));
        d.set("account", c.get("accounts").get(0));
        d.set("accounts", c.get("accounts"));
        ArrayNode roots = d.putArray("menuRoot");
        c.get("menuRoot").fields().forEachRemaining(e -> roots.addObject().put("id", roots.size() + 1).put("menuItem", e.getValue().asInt())
                .set("operationType", ref("operationTypes", Long.parseLong(e.getKey()))));
        d.set("cashSourceMenuProfiles", c.get("cashSourceMenuProfiles"));
        return d.put("hasClientSecretKey", !c.get("secretHash").isNull());
    }

    private ObjectNode history(ObjectNode op) {
        ObjectNode o = M.createObjectNode().put("id", op.get("id").asLong()).put("dateAdd", op.get("dateAdd").asLong())
                .put("sumOut", op.get("sumOut").asLong()).put("state", op.get("state").asInt());
        o.set("menuItem", ref("menuItems", op.get("item").asLong()));
        o.set("service", ref("services", op.get("service").asLong()));
        o.set("operationType", ref("operationTypes", op.get("operationType").asLong()));
        ObjectNode h = M.createObjectNode().set("operation", o);
        return h.set("attributes", op.get("attrs"));
    }

    private ObjectNode template(ObjectNode t) {
        ObjectNode o = M.createObjectNode().put("id", t.get("id").asLong()).put("name", t.get("name").asText())
                .put("sumOut", t.get("sum").get("outcome").asLong());
        o.set("menuItem", ref("menuItems", t.get("item").asLong()));
        o.set("service", ref("services", t.get("service").asLong()));
        return o.set("operationType", ref("operationTypes", t.get("operationType").asLong()));
    }

    private ObjectNode templateInfo(ObjectNode t) {
        ObjectNode info = M.createObjectNode().set("template", template(t));
        return info.<ObjectNode>set("attributes", t.get("attrs")).set("sum", t.get("sum"));
    }

    private ObjectNode autoPaymentInfo(ObjectNode a) {
        ObjectNode interval = ref("autoPaymentIntervals", a.get("interval").asLong());
        ObjectNode ap = M.createObjectNode().put("id", a.get("id").asLong()).put("executeHour", a.get("executeHour").asInt())
                .put("dbegin", a.get("dbegin").asLong()).put("lastExecutionDate", nextRun(a, interval));
        ap.set("dend", a.get("dend"));
        ap.set("template", template(a));
        ap.set("autoPaymentInterval", interval);
        ObjectNode info = M.createObjectNode().set("autoPayment", ap);
        return info.set("attributes", a.get("attrs"));
    }

    /** The next run of an autopayment: its first day at its hour, stepped by its interval past now. */
    private static long nextRun(ObjectNode a, ObjectNode interval) {
        ZonedDateTime t = new Date(a.get("dbegin").asLong()).toInstant().atZone(ZONE).truncatedTo(ChronoUnit.DAYS)
                .withHour(a.get("executeHour").asInt());
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        while (t.isBefore(now)) {
            t = interval.path("months").asInt() > 0 ? t.plusMonths(interval.get("months").asInt()) : t.plusDays(Math.max(1, interval.path("days").asInt()));
        }
        return t.toInstant().toEpochMilli();
    }

    private JsonNode attrs(Map<String, String> values) {
        return attrs((JsonNode) M.valueToTree(values));
    }

    private ArrayNode attrs(JsonNode values) {
        ArrayNode a = M.createArrayNode();
        values.fields().forEachRemaining(e -> a.addObject().put("name", e.getKey())
                .put("title", seed.path("attrTitles").path(e.getKey()).asText(e.getKey())).put("value", e.getValue().asText()).putNull("view"));
        return a;
    }

    private static String name(JsonNode b) throws Fail {
        String name = b.path("name").asText("").trim();
        if (name.isEmpty()) {
            throw new Fail(400, "The name is empty");
        }
        return name;
    }

    private static long day(String isoDate) {
        return LocalDate.parse(isoDate).atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String msg = "OK";
        JsonNode data = null;
        long version;
        synchronized (this) {
            try {
                String path = ex.getRequestURI().getPath();
                Route route = null;
                Matcher m = null;
                for (Route r : routes) {
                    m = r.pattern().matcher(path);
                    if (m.matches()) {
                        route = r;
                        break;
                    }
                }
                if (route == null) {
                    throw new Fail(400, "Unknown call " + path);
                }
                long[] p = new long[m.groupCount()];
                for (int i = 0; i < p.length; i++) {
                    p[i] = Long.parseLong(m.group(i + 1));
                }
                byte[] body = ex.getRequestBody().readAllBytes();
                JsonNode b = body.length == 0 ? M.createObjectNode() : M.readTree(body);
                ObjectNode c = route.clientScoped() ? auth(p[0], ex.getRequestHeaders()) : null;
                Object result = route.handler().handle(new Req(p, query(ex.getRequestURI().getRawQuery()), b, c));
                data = result == null ? null : M.valueToTree(result);
            } catch (Fail f) {
                code = f.code;
                msg = f.getMessage();
            } catch (JsonProcessingException e) {
                code = 400;
                msg = "Bad JSON: " + e.getOriginalMessage();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                code = 500;
                msg = "Server error: " + e;
            }
            version = refs.get("version").asLong();
        }
        ObjectNode reply = M.createObjectNode();
        reply.putObject("result").put("code", code).put("msg", msg).put("msgCode", code == 200 ? null : "keeper." + code);
        reply.set("data", data);
        byte[] bytes = M.writeValueAsBytes(reply);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().add(KeeperApi.REFERENCE_VERSION, String.valueOf(version));
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private ObjectNode auth(long id, Headers h) throws Fail {
        ObjectNode c = clients.get(id);
        if (c == null || !c.get("login").asText().equals(header(h, "X-Client-Login"))
                || !c.get("passwordHash").asText().equals(header(h, "X-Client-Password"))) {
            throw new Fail(401, "Not authorized, please log in again");
        }
        return c;
    }

    private static String header(Headers h, String name) {
        String v = h.getFirst(name);
        return v == null ? "" : URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
