/*
 * Every request enters through handle, which reads the body into text fields and named file parts,
 * closes the connection unanswered when "r" equals dropped, and otherwise computes the answer
 * while holding this instance's lock, so state never changes under a reader. Any exception there
 * still gives a 200 reply of {"Status":"Fail"}. answer re-runs the date conversion, serves Login
 * by adding a random token to the user's Tokens list, and serves every other kind only when
 * UserName and Token match a stored token. Uploads change the Jobs, Route, Sites, Checks and
 * ManagingAgent lists in place, and new IDs come from the NextID counter. Replies are built
 * through pick, which fills a layout from source objects, so stored values come out with the
 * layout's key names and types.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the field-service API server. One endpoint, /API/AVAPI.aspx, takes a form POST
 * (url-encoded or multipart) and answers the request named by the field "r". The state is one
 * JSON tree loaded from the seed file: every answer is computed from it and the request, and
 * uploads change it. Booking days in the seed are given as "DayOffset" (jobs, tasks) or
 * "DueOffset" (route items), days from today, and become IsoBookedDate / IsoDueDate.
 */
public final class ApiServer {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    private static final DateTimeFormatter SYNC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /*
     * Output layouts: "key" is sent as a string, "key:i" as an int, "key:d" as a double and
     * "key:b" as a boolean. Values come from the first source object that has the key; a key
     * no source has gets "", 0 or false.
     */
    private static final String JOB = "ServAID ServBID JobType JobCat Customer Address StartTime EndTime BookedDate"
            + " JobName JobText JobOrder Pcode IsoBookedDate ContractName ContractColour NotesToEng RepInits RepName"
            + " Landline Mobile Mobile2 LandLine2 JobRepID JobRepName ExpGtee Lat Lng Tag Make MakeID:i Model ModelID:i"
            + " Surname Confirmed Ref Jnum:i SerialNo VatExemption VatExempt CollectParts SiteRisks MainContractor"
            + " ContractorContact ContactTel ProductRef YourRef PriorityLevel CreatedBy CheckListBlock RequiresPicture"
            + " SalesType SalesProbability SalesContractStage SalesLeadsource SalesOther ProspectRemarks"
            + " nSalesCustomDrop1 SalesCustomDrop1 nSalesCustomDrop2 SalesCustomDrop2 nSalesCustomDrop3 SalesCustomDrop3"
            + " nSalesCustomDrop4 SalesCustomDrop4 nSalesCustomDrop5 SalesCustomDrop5"
            + " nSalesFreeText1 SalesFreeText1 nSalesFreeText2 SalesFreeText2 nSalesFreeText3 SalesFreeText3"
            + " nSalesFreeText4 SalesFreeText4 nSalesFreeText5 SalesFreeText5"
            + " nSalesCustomBit1 SalesCustomBit1:b nSalesCustomBit2 SalesCustomBit2:b nSalesCustomBit3 SalesCustomBit3:b"
            + " nSalesCustomBit4 SalesCustomBit4:b nSalesCustomBit5 SalesCustomBit5:b ResendImages:b ResendReport:b";
    private static final String ROUTE = "Address Age:i ContractColour ContractName ContractorContact ContactTel"
            + " Customer DateFormat DueDate ExpGtee IsoDueDate JobName JobRepID:i JobText JobType:i JobCat LandLine"
            + " LandLine2 Lat:d Lng:d LolerFrequency:i LolerNotes MainContractor Make MakeID:i Mobile Mobile2 Model"
            + " ModelID:i Pcode ProductRef:i Ref:i Jnum:i Serial ServAID ServBID SiteRisks Surname SWL Tag TimelineDate"
            + " TimelineText WarrantyStatus:i YourRef Distance:d";
    private static final String HISTORY = "ServAID BookStart BookEnd Complete CompletionReport Duration:i JobName"
            + " JobText Ref:i Reps Time AuthServDue TicketBooked";
    private static final String SITE = "ProductRef DocID Ref Customer Address Pcode Landline Mobile Landline2"
            + " Mobile2 Lat Lng SerialNo MainContractor ContractorContact ContactTel Tag Make Model YourRef SiteRisks"
            + " ContractName ContractColour ExpGtee";
    private static final String SEARCH = "DocID YourRef Customer Address ProductTag TheProduct Serial ProductRef"
            + " LastAccessDate";
    private static final String TASK = "RecID:i BookedDate IsoBookedDate StartTime EndTime By Subject Location"
            + " Description Tel";
    private static final String CHECK = "ListType ServBID Description FieldID SortOrder";
    private static final String ASSET = "RowID:i ID:i AssetID AssetName Serial RetailPrice ManufRef SuppRef YourRef"
            + " ModelID:i VanStock:i";
    private static final String SETTINGS = "PromptGPS IsOnCall EnforceRepSignature EnforceCustSignature"
            + " AcceptSingular ShowAllJobs AllowVideo Duration Quality BookJobs AddNewSite AddNewMA";
    /** SaveDataAsync row fields kept on the job when they are not '#'. */
    private static final String REPORT = "RPRpt RPPrt FurtherWorks SERia RPRev RPWkg OUThr PAYmt SWL"
            + " ManufactureDate NoShow NoShowReport";

    private JSONObject state;
    private HttpServer server;
    /** A request kind ("r") closed with no answer, as a lost connection; null drops none. */
    public volatile String dropped;

    /** Binds 127.0.0.1 (port 0 = any free port) and loads the seed. */
    public static ApiServer start(String seedPath, int port) throws IOException {
        ApiServer api = new ApiServer();
        try {
            api.state = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), UTF_8));
            api.dates();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.server.createContext("/API/AVAPI.aspx", api::handle);
        api.server.start();
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/API/AVAPI.aspx";
    }

    /** The live state; synchronize on this ApiServer while reading or changing it. */
    public JSONObject state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: seedPath [port]. Prints the URL and serves until killed. */
    public static void main(String[] args) {
        try {
            ApiServer api = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
            System.out.println(api.url());
            Thread.currentThread().join();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                        MediaType.get(type).parameter("boundary"));
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = part.headers().get("Content-Disposition");
                    String file = param(disposition, "filename");
                    byte[] data = part.body().readByteArray();
                    if (file == null) fields.put(param(disposition, "name"), new String(data, UTF_8));
                    else files.put(file, data);
                }
            } else {
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
                }
            }
            if (fields.getOrDefault("r", "").equals(dropped)) {
                exchange.close();
                return;
            }
            synchronized (this) {
                answer = answer(fields, files).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = "{\"Status\":\"Fail\"}";
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String param(String disposition, String name) {
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(disposition);
        return m.find() ? m.group(1) : null;
    }

    private JSONObject answer(Map<String, String> f, Map<String, byte[]> files) throws JSONException {
        dates();
        String r = f.getOrDefault("r", "");
        JSONObject user = state.getJSONObject("Users").optJSONObject(f.getOrDefault("UserName", ""));
        if (r.equals("Login")) return login(user, f.get("Password"));
        boolean known = user != null && contains(user.optJSONArray("Tokens"), f.get("Token"));
        if (r.equals("PasswordCheck")) return status(known ? "OK" : "SignOut");
        // The app reads SyncDate before Status, so a refused fetch still carries it.
        if (!known) return r.equals("GetDataAsync") || r.equals("ShowAllJobs")
                ? status("Fail").put("SyncDate", LocalDateTime.now().format(SYNC)) : status("Fail");
        switch (r) {
            case "GetDataAsync": return getData(user, f, false);
            case "ShowAllJobs": return getData(user, f, true);
            case "SaveDataAsync": return saveData(user, f);
            case "SaveImageFormData": return media(files, "Images");
            case "SaveVideoFormData": return media(files, "Videos");
            case "SignatureFormData": return signature(user, f, files);
            case "ServiceRoute": return serviceRoute(user);
            case "Search": return search(f.getOrDefault("SearchTerm", ""));
            case "SingleSite": return singleSite(f.getOrDefault("ProductRef", ""));
            case "BookJob": return bookJob(user, f);
            case "JobHistory": return jobHistory(f.getOrDefault("ServAID", ""));
            case "AddressSearch": return addressSearch(f.getOrDefault("SearchTerm", ""));
            case "AddSite": return addSite(f);
            case "AddManagingAgent": return addManagingAgent(f);
            default: return status("Fail");
        }
    }

    private JSONObject login(JSONObject user, String password) throws JSONException {
        if (user == null || !user.optString("Password").equals(password)) {
            return status("Fail").put("Message", "Incorrect user name or password.");
        }
        String token = UUID.randomUUID().toString();
        if (!user.has("Tokens")) user.put("Tokens", new JSONArray());
        user.getJSONArray("Tokens").put(token);
        return status("Success").put("Token", token);
    }

    private JSONObject getData(JSONObject user, Map<String, String> f, boolean otherReps) throws JSONException {
        String me = user.getString("UserID");
        boolean twoFactor = user.optBoolean("Is2FA");
        JSONObject out = status("Success").put("SyncDate", LocalDateTime.now().format(SYNC)).put("Is2FA", twoFactor);
        if (twoFactor) {
            String device = user.optString("RegisteredDeviceID");
            out.put("RegisteredDeviceSet", !device.isEmpty()).put("RegisteredDeviceID", device)
                    .put("SixDigitCode", user.optString("SixDigitCode", "0"));
        }
        // Data is the full list every time. Checks and files cover the user's own jobs as well,
        // because the app hides stored checks that a non-empty Checks list leaves out.
        JSONArray data = new JSONArray();
        Set<String> servBIds = new HashSet<>();
        Set<String> servAIds = new HashSet<>();
        JSONArray jobs = state.getJSONArray("Jobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONObject job = jobs.getJSONObject(i);
            if (job.optBoolean("Completed")) continue;
            String rep = job.optString("JobRepID");
            boolean shown = !rep.isEmpty() && rep.equals(me) != otherReps;
            if (shown) data.put(jobOut(job));
            if (shown || rep.equals(me)) {
                servBIds.add(job.optString("ServBID"));
                servAIds.add(job.optString("ServAID"));
            }
        }
        JSONArray checks = new JSONArray();
        JSONArray allChecks = state.getJSONArray("Checks");
        for (int i = 0; i < allChecks.length(); i++) {
            JSONObject check = allChecks.getJSONObject(i);
            if (servBIds.contains(check.optString("ServBID"))) checks.put(pick(CHECK, check));
        }
        JSONArray tasks = new JSONArray();
        JSONArray allTasks = state.getJSONArray("Tasks");
        for (int i = 0; i < allTasks.length(); i++) {
            JSONObject task = allTasks.getJSONObject(i);
            if (!me.equals(task.optString("UserID"))) continue;
            tasks.put(pick(TASK, task, new JSONObject().put("BookedDate", shown(task.optString("IsoBookedDate")))));
        }
        JSONArray files = new JSONArray();
        JSONArray allFiles = state.getJSONArray("JobTicketFiles");
        for (int i = 0; i < allFiles.length(); i++) {
            JSONObject file = allFiles.getJSONObject(i);
            if (servAIds.contains(file.optString("ServAID"))) files.put(pick("TheFileName FileUrl ProductRef ServAID", file));
        }
        out.put("Data", data).put("Checks", checks).put("Tasks", tasks)
                .put("Make", pickAll("Make", "ID:i Make")).put("Model", pickAll("Model", "ID:i MakeID:i Model"))
                .put("Assets", pickAll("Assets", ASSET)).put("JobTicketFiles", files)
                .put("ManagingAgent", pickAll("ManagingAgent", "DocID AuthCodeID AuthCode")).put("UserID", me);
        for (String key : SETTINGS.split(" ")) out.put(key, user.optString(key));
        JSONObject config = state.getJSONObject("Config");
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("AcceptStatement")) out.put(key, config.getString(key));
        }
        return out.put("AcceptStatement", new JSONArray().put(
                new JSONObject().put("AcceptStatement", config.optString("AcceptStatement"))));
    }

    private JSONObject saveData(JSONObject user, Map<String, String> f) throws JSONException {
        JSONArray rows = new JSONArray(f.getOrDefault("Data", "[]"));
        for (int i = 0; i < rows.length(); i++) {
            if (!"151".equals(rows.getJSONObject(i).optString("DbVer"))) return status("DbVersion");
        }
        position(user, f);
        for (int i = 0; i < rows.length(); i++) saveRow(user, rows.getJSONObject(i));
        JSONArray answers = new JSONArray(f.getOrDefault("Checks", "[]"));
        JSONArray checks = state.getJSONArray("Checks");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.getJSONObject(i);
            for (int j = 0; j < checks.length(); j++) {
                JSONObject check = checks.getJSONObject(j);
                if (check.optString("ListType").equals(answer.optString("ListType"))
                        && check.optString("ServBID").equals(answer.optString("CheckServB"))
                        && check.optString("FieldID").equals(answer.optString("FieldID"))) {
                    check.put("CheckToggleStatus", answer.optString("CheckToggleStatus"))
                            .put("CheckRemarks", answer.optString("CheckRemarks"));
                }
            }
        }
        return status("Success");
    }

    /** Applies one Data row: time keeping, accept / reject, report, no-show, make and model, parts, stage. */
    private void saveRow(JSONObject user, JSONObject row) throws JSONException {
        for (String key : new String[] {"TK1", "TK2", "TK3", "TK4"}) {
            if (row.has(key)) user.put(key, row.getString(key));
        }
        String me = user.getString("UserID");
        String accept = row.optString("ARTyp");
        JSONArray route = state.getJSONArray("Route");
        for (int i = 0; i < route.length(); i++) {
            JSONObject item = route.getJSONObject(i);
            if (!item.optString("ServBID").equals(row.optString("ServBID"))) continue;
            if (accept.equals("2")) {
                if (!item.has("Rejected")) item.put("Rejected", new JSONArray());
                item.getJSONArray("Rejected").put(me);
                item.put("REJst", row.optString("REJst"));
                return;
            }
            if (accept.equals("1")) {
                // The route or pool item becomes the user's job, booked on the accept day.
                route.remove(i);
                LocalDateTime at = local(row.optString("ARVal"));
                JSONObject job = new JSONObject(item.toString());
                job.remove("UserID");
                job.remove("Rejected");
                job.put("JobRepID", me).put("IsoBookedDate", at.format(ISO)).put("StartTime", at.format(HM))
                        .put("EndTime", at.plusMinutes(15).format(HM)).put("JobOrder", "99")
                        .put("Confirmed", "true").put("Accepted", row.optString("ARVal"));
                state.getJSONArray("Jobs").put(job);
                return;
            }
        }
        JSONObject job = find(state.getJSONArray("Jobs"), "ServBID", row.optString("ServBID"));
        if (job == null) job = find(state.getJSONArray("Jobs"), "ServAID", row.optString("ServAID"));
        if (job == null) return;
        JSONObject site = find(state.getJSONArray("Sites"), "ProductRef", job.optString("ProductRef"));
        if (accept.equals("1")) job.put("Accepted", row.optString("ARVal"));
        if (accept.equals("2")) job.put("JobRepID", "").put("REJst", row.optString("REJst"));
        for (String key : REPORT.split(" ")) {
            String value = row.optString(key, "#");
            if (!value.equals("#")) job.put(key, value);
        }
        if (!row.optString("RPRpt", "#").equals("#")) job.put("ResendReport", false);
        String serial = row.optString("SERia", "#");
        if (site != null && !serial.equals("#") && !serial.isEmpty()) site.put("SerialNo", serial);
        if (site != null && row.optString("PRDup").equals("1")) {
            site.put("MakeID", row.optInt("MAKid", 1)).put("ModelID", row.optInt("MODid", 1));
        }
        if (row.has("PartsPicker")) job.put("PartsPicker", row.getJSONArray("PartsPicker"));
        String stage = row.optString("JBTyp");
        if (stage.equals("1") || stage.equals("2") || stage.equals("3")) {
            for (String key : new String[] {"Travelling", "OnSite", "LeftSite"}) {
                if (row.has(key)) job.put(key, row.getString(key));
            }
            job.put("JBTyp", stage);
            if (stage.equals("3")) {
                // Complete: the job leaves Data and shows in the site's history.
                job.put("Completed", true);
                if (site != null) site.put("LastAccessDate", LocalDate.now().toString());
            }
        }
    }

    /** Keeps uploaded images or videos on the job named in each file name (Image-ServAID-rowid-JobType.jpg). */
    private JSONObject media(Map<String, byte[]> files, String kind) throws JSONException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey();
            int first = name.indexOf('-');
            int last = name.lastIndexOf('-', name.lastIndexOf('-') - 1);
            if (first < 0 || last <= first) continue;
            JSONObject job = find(state.getJSONArray("Jobs"), "ServAID", name.substring(first + 1, last));
            if (job == null) continue;
            if (!job.has(kind)) job.put(kind, new JSONObject());
            job.getJSONObject(kind).put(name, Base64.getEncoder().encodeToString(file.getValue()));
            job.put("ResendImages", false);
        }
        return status("Success");
    }

    private JSONObject signature(JSONObject user, Map<String, String> f, Map<String, byte[]> files) throws JSONException {
        position(user, f);
        JSONObject job = find(state.getJSONArray("Jobs"), "ServBID", f.getOrDefault("ServBID", ""));
        if (job == null) job = find(state.getJSONArray("Jobs"), "ServAID", f.getOrDefault("ServAID", ""));
        if (job == null) return status("Success");
        if (!job.has("Signatures")) job.put("Signatures", new JSONObject());
        JSONObject signatures = job.getJSONObject("Signatures");
        for (String key : new String[] {"RPDat", "CSDat", "NMCst", "VATex"}) {
            String value = f.getOrDefault(key, "#");
            if (!value.equals("#")) signatures.put(key, value);
        }
        for (String name : new String[] {"rep.png", "customer.png"}) {
            if (files.containsKey(name)) signatures.put(name, Base64.getEncoder().encodeToString(files.get(name)));
        }
        if (!f.getOrDefault("VATex", "#").equals("#")) job.put("VatExemption", f.get("VATex"));
        return status("Success");
    }

    private JSONObject serviceRoute(JSONObject user) throws JSONException {
        String me = user.getString("UserID");
        JSONArray own = new JSONArray();
        JSONArray pool = new JSONArray();
        JSONArray route = state.getJSONArray("Route");
        for (int i = 0; i < route.length(); i++) {
            JSONObject item = route.getJSONObject(i);
            String owner = item.optString("UserID");
            if (contains(item.optJSONArray("Rejected"), me) || !owner.isEmpty() && !owner.equals(me)) continue;
            JSONObject site = site(item.optString("ProductRef"));
            site.put("DateFormat", "dd/MM/yyyy").put("DueDate", shown(item.optString("IsoDueDate")))
                    .put("JobRepID", me).put("Distance", miles(user, site));
            (owner.isEmpty() ? pool : own).put(pick(ROUTE, item, site));
        }
        return status("Success").put("ServiceRoute", own).put("RepairsList", pool);
    }

    private JSONObject search(String term) throws JSONException {
        String text = term.trim().toLowerCase();
        JSONArray results = new JSONArray();
        JSONArray sites = state.getJSONArray("Sites");
        for (int i = 0; text.length() >= 3 && i < sites.length(); i++) {
            JSONObject site = sites.getJSONObject(i);
            String where = (site.optString("Pcode") + "|" + site.optString("Address") + "|" + site.optString("Customer"));
            if (where.toLowerCase().contains(text)) results.put(pick(SEARCH, site(site.optString("ProductRef"))));
        }
        return new JSONObject().put("SearchResults", results);
    }

    private JSONObject singleSite(String productRef) throws JSONException {
        if (find(state.getJSONArray("Sites"), "ProductRef", productRef) == null) return status("Fail");
        JSONArray out = new JSONArray().put(pick(SITE, site(productRef)));
        JSONArray history = history(productRef);
        for (int i = 0; i < history.length(); i++) out.put(history.get(i));
        return new JSONObject().put("SingleSite", out);
    }

    private JSONObject bookJob(JSONObject user, Map<String, String> f) throws JSONException {
        JSONObject site = find(state.getJSONArray("Sites"), "ProductRef", f.getOrDefault("ProductRef", ""));
        if (site == null) return status("Fail");
        LocalDateTime at = local(f.getOrDefault("BookedStart", ""));
        String servBId = String.valueOf(next());
        state.getJSONArray("Jobs").put(new JSONObject().put("ServAID", String.valueOf(next())).put("ServBID", servBId)
                .put("Jnum", next()).put("JobRepID", user.getString("UserID")).put("ProductRef", site.opt("ProductRef"))
                .put("IsoBookedDate", at.format(ISO)).put("StartTime", at.format(HM))
                .put("EndTime", at.plusHours(1).format(HM)).put("JobType", "150").put("JobName", "Site Visit")
                .put("JobCat", "Visit").put("JobText", f.getOrDefault("JobText", "")).put("JobOrder", "99")
                .put("Confirmed", "true").put("CreatedBy", user.optString("RepName")));
        site.put("LastAccessDate", LocalDate.now().toString());
        return new JSONObject().put("BookJob", new JSONArray().put(new JSONObject().put("ServBID", servBId)));
    }

    private JSONObject jobHistory(String servAId) throws JSONException {
        JSONObject job = find(state.getJSONArray("Jobs"), "ServAID", servAId);
        if (job == null) job = find(state.getJSONArray("Route"), "ServAID", servAId);
        JSONArray out = job == null ? new JSONArray() : history(job.optString("ProductRef"));
        // Each item carries the asked ServAID: the app stores and reads the history under it.
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("ServAID", servAId);
        return new JSONObject().put("JobHistory", out);
    }

    private JSONObject addressSearch(String term) throws JSONException {
        String text = term.trim().toLowerCase();
        JSONArray results = new JSONArray();
        JSONArray addresses = state.getJSONArray("Addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.getJSONObject(i);
            if (address.optString("address").toLowerCase().contains(text)) {
                results.put(new JSONObject(address.toString()));
            }
        }
        return new JSONObject().put("Addresses", results);
    }

    private JSONObject addSite(Map<String, String> f) throws JSONException {
        String line1 = f.getOrDefault("line1", "");
        state.getJSONArray("Sites").put(new JSONObject().put("ProductRef", next()).put("Ref", next())
                .put("DocID", f.getOrDefault("DocID", "")).put("Customer", line1).put("Surname", line1)
                .put("Address", line1 + ", " + f.getOrDefault("town", "")).put("Pcode", f.getOrDefault("postcode", ""))
                .put("Lat", f.getOrDefault("lat", "")).put("Lng", f.getOrDefault("lng", "")).put("MakeID", 1)
                .put("ModelID", 1).put("LastAccessDate", LocalDate.now().toString()).put("History", new JSONArray()));
        return status("Success");
    }

    private JSONObject addManagingAgent(Map<String, String> f) throws JSONException {
        state.getJSONArray("ManagingAgent").put(new JSONObject().put("DocID", String.valueOf(next()))
                .put("AuthCodeID", String.valueOf(next())).put("AuthCode", f.getOrDefault("address", "")));
        return status("Success");
    }

    /** The site's history: its completed jobs, newest first, then the seeded history. */
    private JSONArray history(String productRef) throws JSONException {
        JSONObject site = site(productRef);
        JSONArray out = new JSONArray();
        JSONArray jobs = state.getJSONArray("Jobs");
        for (int i = jobs.length() - 1; i >= 0; i--) {
            JSONObject job = jobs.getJSONObject(i);
            if (!job.optBoolean("Completed") || !productRef.equals(job.optString("ProductRef"))) continue;
            String onSite = job.optString("OnSite");
            String left = job.optString("LeftSite");
            JSONObject rep = userById(job.optString("JobRepID", ""));
            JSONObject done = new JSONObject()
                    .put("BookStart", job.optString("IsoBookedDate") + " " + job.optString("StartTime"))
                    .put("BookEnd", job.optString("IsoBookedDate") + " " + job.optString("EndTime"))
                    .put("Complete", left)
                    .put("CompletionReport", job.optString("RPRpt", job.optString("NoShowReport")))
                    .put("Duration", minutes(onSite, left))
                    .put("Reps", rep == null ? "" : rep.optString("RepName"))
                    .put("Time", onSite.length() >= 16 ? onSite.substring(11, 16) : "")
                    .put("TicketBooked", job.optString("IsoBookedDate"));
            out.put(pick(HISTORY, done, job, site));
        }
        JSONArray seeded = site.optJSONArray("History");
        for (int i = 0; seeded != null && i < seeded.length(); i++) out.put(pick(HISTORY, seeded.getJSONObject(i), site));
        return out;
    }

    private JSONObject jobOut(JSONObject job) throws JSONException {
        JSONObject derived = site(job.optString("ProductRef"));
        JSONObject rep = userById(job.optString("JobRepID"));
        derived.put("BookedDate", shown(job.optString("IsoBookedDate")));
        if (rep != null) {
            derived.put("RepInits", rep.optString("RepInits")).put("RepName", rep.optString("RepName"))
                    .put("JobRepName", rep.optString("RepName"));
        }
        return pick(JOB, job, derived);
    }

    /** A copy of the site with the names jobs, route items and search results use for its fields. */
    private JSONObject site(String productRef) throws JSONException {
        JSONObject found = find(state.getJSONArray("Sites"), "ProductRef", productRef);
        JSONObject site = new JSONObject(found == null ? "{}" : found.toString());
        JSONObject make = find(state.getJSONArray("Make"), "ID", site.optString("MakeID"));
        JSONObject model = find(state.getJSONArray("Model"), "ID", site.optString("ModelID"));
        String makeName = make == null ? "" : make.optString("Make");
        String modelName = model == null ? "" : model.optString("Model");
        return site.put("Make", makeName).put("Model", modelName).put("TheProduct", (makeName + " " + modelName).trim())
                .put("ProductTag", site.optString("Tag")).put("Serial", site.optString("SerialNo"))
                .put("LandLine", site.optString("Landline")).put("LandLine2", site.optString("Landline2"));
    }

    private JSONObject userById(String userId) throws JSONException {
        JSONObject users = state.getJSONObject("Users");
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            JSONObject user = users.getJSONObject(names.next());
            if (!userId.isEmpty() && userId.equals(user.optString("UserID"))) return user;
        }
        return null;
    }

    /** Stores the device position sent with an upload, when it is a number. */
    private static void position(JSONObject user, Map<String, String> f) throws JSONException {
        for (String key : new String[] {"Lat", "Lng"}) {
            String value = f.getOrDefault(key, "");
            if (value.matches("-?[0-9]+(\\.[0-9]+)?")) user.put(key, value);
        }
    }

    /** Miles from the user's last position to the site, or -1 when either is unknown. */
    private static double miles(JSONObject user, JSONObject site) {
        try {
            double lat1 = Math.toRadians(user.getDouble("Lat"));
            double lat2 = Math.toRadians(site.getDouble("Lat"));
            double dLng = Math.toRadians(site.getDouble("Lng") - user.getDouble("Lng"));
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            return Math.round(2 * 3958.8 * Math.asin(Math.sqrt(h)) * 10) / 10.0;
        } catch (JSONException e) {
            return -1;
        }
    }

    /** Turns DayOffset / DueOffset (days from today) into IsoBookedDate / IsoDueDate. */
    private void dates() throws JSONException {
        for (String list : new String[] {"Jobs", "Tasks", "Route"}) {
            JSONArray items = state.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                for (String[] key : new String[][] {{"DayOffset", "IsoBookedDate"}, {"DueOffset", "IsoDueDate"}}) {
                    if (!item.has(key[0])) continue;
                    item.put(key[1], LocalDate.now().plusDays(item.getInt(key[0])).format(ISO));
                    item.remove(key[0]);
                }
            }
        }
    }

    private int next() throws JSONException {
        int id = state.getInt("NextID");
        state.put("NextID", id + 1);
        return id;
    }

    private JSONArray pickAll(String list, String layout) throws JSONException {
        JSONArray items = state.getJSONArray(list);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) out.put(pick(layout, items.getJSONObject(i)));
        return out;
    }

    /** Builds an object with the keys and types of the layout, from the first source having each key. */
    private static JSONObject pick(String layout, JSONObject... sources) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : layout.split(" ")) {
            String[] key = field.split(":");
            Object value = null;
            for (JSONObject source : sources) {
                if (value == null) value = source.opt(key[0]);
            }
            String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
            if (key.length == 1) {
                out.put(key[0], text);
            } else if (key[1].equals("b")) {
                out.put(key[0], text.equalsIgnoreCase("true") || text.equals("1"));
            } else {
                double number;
                try {
                    number = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    number = 0;
                }
                if (key[1].equals("i")) out.put(key[0], (int) number);
                else out.put(key[0], number);
            }
        }
        return out;
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has(key) && item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static boolean contains(JSONArray items, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("Status", status);
    }

    private static String shown(String isoDate) {
        try {
            return LocalDate.parse(isoDate, ISO).format(SHOWN);
        } catch (RuntimeException e) {
            return isoDate;
        }
    }

    /** A device UTC stamp (yyyy.MM.dd HH:mm:ss) in local time; now if it does not parse. */
    private static LocalDateTime local(String utcStamp) {
        try {
            return LocalDateTime.parse(utcStamp, STAMP).atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (RuntimeException e) {
            return LocalDateTime.now();
        }
    }

    private static int minutes(String from, String to) {
        try {
            return (int) Duration.between(LocalDateTime.parse(from, STAMP), LocalDateTime.parse(to, STAMP)).toMinutes();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
