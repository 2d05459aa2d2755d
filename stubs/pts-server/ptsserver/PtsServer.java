/*
 * Stand-in for the PTS web service (PTSCommsServer.asmx), which cannot be had here: a small SOAP 1.1
 * server on loopback with real state, loaded from a plain data file (sample-data.txt beside it).
 * Written from the app's own calls and shared/pts-service.md.
 *
 *   java stubs/pts-server/ptsserver/PtsServer.java [port, 0 for any free one] [data file]
 */
package ptsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

public class PtsServer {

    public static final String NAMESPACE = "http://www.pts-tracking.example/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static class User {
        public String barcode, id, name, level;
        public List<String> dispensaries, wards;
    }

    public static class Ward {
        public String id, desc;
        public List<String> userCodes;
        public boolean requiresSig;
    }

    public static class Bag {
        public String id, desc, ward;
    }

    public static class Prescription {
        public int id;
        public String dispensary, ward, bag, stage, desc, address, collectedBy, deliveredBy;
        public List<String> notes = new ArrayList<>();
    }

    /** What one device has scanned so far: the operator (O), then a job (J) or a bag (Z BAG). */
    static class Sequence {
        String operator, bag;
        Prescription job;
    }

    public final Map<String, String> dispensaries = new LinkedHashMap<>();
    public final Map<String, Ward> wards = new LinkedHashMap<>();
    public final Map<String, Bag> bags = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Prescription> prescriptions = new LinkedHashMap<>();
    /** Signatures kept, by "ward W2", "bag B7" or "prescription 1001": "WardUser: signature". */
    public final Map<String, String> signatures = new LinkedHashMap<>();
    private final Map<String, Sequence> sequences = new HashMap<>();
    /** The server's own clock, which HelloWorld reports (a real server's may be set wrong). */
    public Clock clock = Clock.systemDefaultZone();
    private HttpServer mServer;

    public PtsServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "dispensary":
                    dispensaries.put(f[1], f[2]);
                    break;
                case "ward":
                    Ward w = new Ward();
                    w.id = f[1];
                    w.desc = f[2];
                    w.userCodes = list(f[3]);
                    w.requiresSig = f[4].equals("1");
                    wards.put(w.id, w);
                    break;
                case "bag":
                    Bag b = new Bag();
                    b.id = f[1];
                    b.desc = f[2];
                    b.ward = f[3];
                    bags.put(b.id, b);
                    break;
                case "user":
                    User u = new User();
                    u.barcode = f[1];
                    u.id = f[2];
                    u.name = f[3];
                    u.level = f[4];
                    u.dispensaries = list(f[5]);
                    u.wards = list(f[6]);
                    users.put(u.barcode, u);
                    break;
                case "prescription":
                    Prescription p = new Prescription();
                    p.id = Integer.parseInt(f[1]);
                    p.dispensary = f[2];
                    p.ward = f[3];
                    p.bag = f[4];
                    p.stage = f[5];
                    p.desc = f[6];
                    p.address = f[7];
                    prescriptions.put(p.id, p);
                    break;
                case "note":
                    prescriptions.get(Integer.parseInt(f[1])).notes.add(f[2]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private static List<String> list(String field) {
        return field.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(field.split(",")));
    }

    /** Listens on loopback and returns the URL to give the app's WebServiceURL setting. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/PTSWeb/PTSCommsServer.asmx";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/pts-server/sample-data.txt");
        String url = new PtsServer(data).start(port);
        System.out.println("PTS web service stand-in: set WebServiceURL to " + url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "?";
        int status = 200;
        String body;
        try {
            Element call = null;
            Node found = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0);
            for (Node n = found == null ? null : found.getFirstChild(); n != null && call == null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    call = (Element) n;
                }
            }
            if (call == null) {
                throw new IllegalArgumentException("No method in the request");
            }
            method = call.getLocalName();
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String result;
            synchronized (this) {
                result = answer(method, params);
            }
            body = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response>";
        } catch (Exception ex) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(ex.getMessage()))
                    + "</faultstring></soap:Fault>";
            log(method + ": fault " + ex.getMessage());
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The inner XML of the method's Result element. */
    String answer(String method, Map<String, String> p) {
        switch (method) {
            case "HelloWorld":
                log("HelloWorld()");
                return reply("Connected to Scanning Server", false)
                        + "<ServerDateTime>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(clock.millis())) + "</ServerDateTime>";
            case "GetUserDetails":
                return getUserDetails(p.get("strBarcode"));
            case "GetPrescriptionsForCollection":
                return itemRows(method, p, "waiting");
            case "GetPrescriptionsForDelivery":
                return itemRows(method, p, "collected");
            case "GetPrescriptionDetailsForBagOrWard":
                return details(p);
            case "GetPrescriptionDeliveryAddress":
                Prescription home = prescriptions.get(toInt(p.get("PrescriptionID")));
                String address = home == null || home.address.isEmpty() ? "No delivery address" : "Delivery Address: " + home.address;
                log(method + "(" + p.get("PrescriptionID") + ") -> " + address);
                return escape(address);
            case "ProcessScan":
                return processScan(p.get("strDeviceID"), p.get("strCodeType"), p.get("strCodeScanned"));
            case "RecordSignature":
                boolean isBag = Boolean.parseBoolean(p.get("IsBag"));
                String target = (isBag ? "bag " : "ward ") + p.get("BagOrWardID");
                boolean known = isBag ? bags.containsKey(p.get("BagOrWardID")) : wards.containsKey(p.get("BagOrWardID"));
                return signature(method, target, known, p.get("WardUser"), p.get("strSig"));
            case "RecordIndividualSignature":
                String pres = "prescription " + p.get("PrescriptionID");
                return signature(method, pres, prescriptions.containsKey(toInt(p.get("PrescriptionID"))), p.get("WardUser"), p.get("strSig"));
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private String getUserDetails(String barcode) {
        User u = users.get(barcode);
        if (u == null) {
            log("GetUserDetails(" + barcode + ") -> unknown user");
            return reply("Unknown user barcode", true);
        }
        List<String> wardDescs = u.wards.stream().map(w -> wards.get(w).desc).collect(Collectors.toList());
        List<String> dispDescs = u.dispensaries.stream().map(dispensaries::get).collect(Collectors.toList());
        String details = u.id + "|" + u.name + "|" + u.level + "|" + joined(u.dispensaries) + "|" + joined(dispDescs)
                + "|" + joined(u.wards) + "|" + joined(wardDescs);
        log("GetUserDetails(" + barcode + ") -> " + details);
        return reply(details, false);
    }

    private static String joined(List<String> values) {
        return values.isEmpty() ? "[NA]" : String.join(",", values);
    }

    /** One row per ward, or per bag with UsingBags, of the dispensary's prescriptions at a stage. */
    private String itemRows(String method, Map<String, String> p, String stage) {
        if (!dispensaries.containsKey(p.get("strDispensary"))) {
            log(method + "(" + p.get("strDispensary") + ") -> unknown dispensary");
            return reply("Unknown dispensary " + p.get("strDispensary"), true);
        }
        boolean usingBags = Boolean.parseBoolean(p.get("UsingBags"));
        Map<String, List<Prescription>> groups = new LinkedHashMap<>();
        for (Prescription pr : prescriptions.values()) {
            if (pr.dispensary.equals(p.get("strDispensary")) && pr.stage.equals(stage)) {
                String key = usingBags && !pr.bag.isEmpty() ? "bag " + pr.bag : "ward " + pr.ward;
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(pr);
            }
        }
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, List<Prescription>> group : groups.entrySet()) {
            Prescription first = group.getValue().get(0);
            Bag bag = group.getKey().startsWith("bag ") ? bags.get(first.bag) : null;
            Ward ward = wards.get(first.ward);
            rows.append(bag == null ? "" : bag.id).append("|").append(bag == null ? "" : bag.desc).append("|")
                    .append(ward.id).append("|").append(ward.desc).append("|").append(String.join(",", ward.userCodes))
                    .append("|").append(ward.requiresSig ? "1" : "0").append("|").append(group.getValue().size()).append("\n");
        }
        log(method + "(" + p.get("strDispensary") + ", UsingBags=" + usingBags + ") -> " + groups.keySet());
        return reply(rows.toString(), false);
    }

    /** The prescriptions of a ward or bag ("HOME": the home deliveries), each followed by its notes. */
    private String details(Map<String, String> p) {
        String id = p.get("BagOrWardID");
        boolean isBag = Boolean.parseBoolean(p.get("isBag"));
        String stage = Boolean.parseBoolean(p.get("isCollection")) ? "waiting" : "collected";
        String dispensary = p.get("dispensaryId");
        StringBuilder rows = new StringBuilder();
        List<Integer> listed = new ArrayList<>();
        for (Prescription pr : prescriptions.values()) {
            if ((isBag ? pr.bag : pr.ward).equals(id) && pr.stage.equals(stage)
                    && (dispensary == null || dispensary.isEmpty() || pr.dispensary.equals(dispensary))) {
                rows.append(pr.id).append("||").append(pr.desc).append("\n");
                for (String note : pr.notes) {
                    rows.append("|").append(pr.id).append("|").append(note).append("\n");
                }
                listed.add(pr.id);
            }
        }
        log("GetPrescriptionDetailsForBagOrWard(" + id + ", isBag=" + isBag + ", " + stage + ") -> " + listed);
        return reply(rows.toString(), false);
    }

    private String processScan(String device, String type, String code) {
        Sequence s = sequences.computeIfAbsent(String.valueOf(device), d -> new Sequence());
        String done;
        if (type.equals("O")) {
            User u = users.values().stream().filter(x -> x.id.equals(code)).findFirst().orElse(null);
            if (u == null) {
                return scanError(device, type, code, "Unknown user " + code);
            }
            s.operator = u.id;
            s.job = null;
            s.bag = null;
            done = "operator " + u.id;
        } else if (type.equals("J")) {
            Prescription pr = prescriptions.get(toInt(code));
            if (pr == null) {
                return scanError(device, type, code, "Unknown prescription " + code);
            }
            s.job = pr;
            s.bag = null;
            done = "job " + pr.id;
        } else if (type.equals("Z") && code.startsWith("BAG") && bags.containsKey(code.substring(3))) {
            s.bag = code.substring(3);
            s.job = null;
            done = "bag " + s.bag;
        } else if (type.equals("Z") && code.startsWith("NOT")) {
            if (s.job == null && s.bag == null) {
                return scanError(device, type, code, "Scan a prescription or a bag before a note");
            }
            List<Prescription> noted = picked(s);
            noted.forEach(pr -> pr.notes.add(code.substring(3)));
            done = "note on " + ids(noted);
        } else if (type.equals("Z") && (code.equals("COL3") || code.equals("DELP") || code.startsWith("WAR3") || code.startsWith("DELW"))) {
            if (s.operator == null) {
                return scanError(device, type, code, "Scan your user code first");
            }
            boolean collect = code.equals("COL3") || code.startsWith("WAR3");
            List<Prescription> targets;
            if (code.equals("COL3") || code.equals("DELP")) {
                if (s.job == null && s.bag == null) {
                    return scanError(device, type, code, "Scan a prescription or a bag first");
                }
                targets = picked(s);
            } else {
                String ward = code.substring(4);
                if (!wards.containsKey(ward)) {
                    return scanError(device, type, code, "Unknown ward " + ward);
                }
                targets = select(pr -> pr.ward.equals(ward));
            }
            String from = collect ? "waiting" : "collected";
            List<Prescription> moved = targets.stream().filter(pr -> pr.stage.equals(from)).collect(Collectors.toList());
            if (moved.isEmpty()) {
                return scanError(device, type, code, collect ? "Nothing waiting to collect" : "Nothing collected to deliver");
            }
            for (Prescription pr : moved) {
                pr.stage = collect ? "collected" : "delivered";
                if (collect) {
                    pr.collectedBy = s.operator;
                } else {
                    pr.deliveredBy = s.operator;
                }
            }
            done = (collect ? "collected " : "delivered ") + ids(moved) + " by " + s.operator;
        } else {
            return scanError(device, type, code, "Unknown code " + type + "$" + code);
        }
        log("ProcessScan(" + device + ", " + type + "$" + code + ") -> " + done);
        return reply("OK " + done, false);
    }

    private List<Prescription> picked(Sequence s) {
        return s.job != null ? new ArrayList<>(List.of(s.job)) : select(pr -> pr.bag.equals(s.bag));
    }

    private List<Prescription> select(Predicate<Prescription> test) {
        return prescriptions.values().stream().filter(test).collect(Collectors.toList());
    }

    private static String ids(List<Prescription> list) {
        return list.stream().map(pr -> String.valueOf(pr.id)).collect(Collectors.joining(","));
    }

    private String scanError(String device, String type, String code, String reason) {
        log("ProcessScan(" + device + ", " + type + "$" + code + ") -> refused: " + reason);
        return reply(reason, true);
    }

    private String signature(String method, String target, boolean known, String wardUser, String sig) {
        if (!known) {
            log(method + "(" + target + ") -> refused: unknown");
            return reply("Unknown " + target, true);
        }
        signatures.put(target, wardUser + ": " + sig);
        log(method + "(" + target + ", " + wardUser + ") -> signature kept");
        return reply("Signature recorded", false);
    }

    private static String reply(String message, boolean error) {
        return "<ReturnMessage>" + escape(message) + "</ReturnMessage><WasError>" + error + "</WasError>";
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String line) {
        System.out.println("[PTS stand-in] " + line);
    }
}
