// Stand-in for the app's HTTP API (ApiConfig.baseUrl), a server that cannot be had: a small real
// HTTP server on 127.0.0.1 with just the endpoints that the app calls. Every request is a POST of
// the app's Parameter envelope (token, kernel, timestamp, bizContent); every reply is
// {"code", "message", "data"} like Result, with data shaped as the models in
// cn.melletor.guard.model.net. Data lives in memory and is computed from what the app sent.
package cn.melletor.guard.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ApiServer {

    private static final double EARTH_RADIUS_KM = 6371.0088;

    /** The driving events counted as abnormal driving; trip START and STOP are not. */
    private static final List<String> ATYPICAL = Arrays.asList("BRAKING", "ACCELERATION", "LATERAL_LEFT", "LATERAL_RIGHT");

    /** An account per mobile number: its member (after the first save), trips and SOS calls. */
    private static final class Account {
        final String mobile;
        JSONObject member;
        final List<Trip> trips = new ArrayList<>();

        Account(String mobile) {
            this.mobile = mobile;
        }
    }

    /** An itinerary: created when the device is bound, filled by the uploaded events. */
    private static final class Trip {
        final String id;
        final Account account;
        final JSONObject device;
        final Date start;
        final List<Event> events = new ArrayList<>();

        Trip(String id, Account account, JSONObject device, Date start) {
            this.id = id;
            this.account = account;
            this.device = device;
            this.start = start;
        }
    }

    private static final class Event {
        final String type;
        final double latitude;
        final double longitude;
        final Date time;

        Event(String type, double latitude, double longitude, Date time) {
            this.type = type;
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }
    }

    private final int latestVersionCode;
    private final String latestVersionName;
    private final String downloadUrl;
    private final boolean forceUpdate;

    private final Random random = new Random();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final List<JSONObject> sosCalls = new ArrayList<>();
    private int sequence;
    private HttpServer server;

    /** The latest version of the app, which v1/version/check compares the caller's with. */
    public ApiServer(int latestVersionCode, String latestVersionName, String downloadUrl, boolean forceUpdate) {
        this.latestVersionCode = latestVersionCode;
        this.latestVersionName = latestVersionName;
        this.downloadUrl = downloadUrl;
        this.forceUpdate = forceUpdate;
    }

    /** Starts on an ephemeral port; returns the base URL, e.g. "http://127.0.0.1:PORT/". */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The code last sent to the mobile and not yet used, as the SMS gateway would deliver it. */
    public synchronized String lastCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The SOS calls received so far: the LocationInfo sent, with the caller's mobile. */
    public synchronized List<JSONObject> sosCalls() {
        return new ArrayList<>(sosCalls);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JSONObject reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        try {
            JSONObject envelope = JSON.parseObject(readAll(exchange.getRequestBody()));
            reply = dispatch(path, envelope == null ? new JSONObject() : envelope);
        } catch (RuntimeException e) {
            reply = result(400, "bad request: " + e.getMessage(), null);
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Returns the reply, or null (HTTP 404) for a path that the API does not have. All but the
     * first three paths need a token from login.
     */
    private synchronized JSONObject dispatch(String path, JSONObject envelope) {
        JSONObject biz = envelope.getJSONObject("bizContent");
        if (biz == null) {
            biz = new JSONObject();
        }
        switch (path) {
            case "v1/version/check":
                return checkVersion(biz);
            case "v1/sms/send":
                return sendSms(biz);
            case "v1/passport/member/login":
                return login(biz);
            default:
                break;
        }
        Account account = tokens.get(envelope.getString("token"));
        if (account == null) {
            return result(403, "unauthorized", null);
        }
        switch (path) {
            case "v1/member/detail":
                return memberDetail(account, biz);
            case "v1/member/save":
                return saveMember(account, biz);
            case "v1/driver/statistics":
                return result(200, "ok", statistics(account.trips));
            case "v1/accident/call":
                JSONObject call = new JSONObject(biz);
                call.put("mobile", account.mobile);
                sosCalls.add(call);
                System.out.println("[ApiServer] SOS from " + account.mobile + ": " + biz.toJSONString());
                return result(200, "ok", null);
            case "v1/itinerary/create":
                return createTrip(account, biz);
            case "v1/driver/upload":
                return uploadEvent(account, biz);
            case "v1/itinerary/summary":
                return summary(account, biz);
            case "v1/itinerary/list":
                return list(account, biz);
            case "v1/itinerary/detail":
                Trip trip = trips.get(biz.getString("id"));
                if (trip == null || trip.account != account) {
                    return result(404, "trip not found", null);
                }
                return result(200, "ok", detail(trip, true));
            default:
                return null;
        }
    }

    // VersionUpdate in, VersionUpdate out.
    private JSONObject checkVersion(JSONObject biz) {
        Integer code = biz.getInteger("versionCode");
        boolean needUpdate = code == null || code < latestVersionCode;
        JSONObject data = new JSONObject();
        data.put("versionCode", latestVersionCode);
        data.put("versionName", latestVersionName);
        data.put("downloadUrl", downloadUrl);
        data.put("needUpdate", needUpdate);
        data.put("forceUpdate", needUpdate && forceUpdate);
        return result(200, "ok", data);
    }

    // LoginRequest (mobile) in, nothing out.
    private JSONObject sendSms(JSONObject biz) {
        String mobile = biz.getString("mobile");
        if (mobile == null || mobile.isEmpty()) {
            return result(400, "mobile required", null);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[ApiServer] SMS code for " + mobile + ": " + code);
        return result(200, "ok", null);
    }

    // LoginRequest (mobile, checkCode) in, LoginResponse (token, member) out.
    private JSONObject login(JSONObject biz) {
        String mobile = biz.getString("mobile");
        String code = smsCodes.get(mobile);
        if (code == null || !code.equals(biz.getString("checkCode"))) {
            return result(400, "wrong verification code", null);
        }
        smsCodes.remove(mobile);
        Account account = accounts.get(mobile);
        if (account == null) {
            account = new Account(mobile);
            accounts.put(mobile, account);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        JSONObject data = new JSONObject();
        data.put("token", token);
        if (account.member != null) {
            data.put("member", member(account));
        }
        return result(200, "ok", data);
    }

    // Member (id) in, Member out.
    private JSONObject memberDetail(Account account, JSONObject biz) {
        if (account.member == null || !account.member.getString("id").equals(biz.getString("id"))) {
            return result(404, "member not found", null);
        }
        return result(200, "ok", member(account));
    }

    // Member (name, sex, carNo, carStyle) in, Member out; the first save creates the member.
    private JSONObject saveMember(Account account, JSONObject biz) {
        if (account.member == null) {
            account.member = new JSONObject();
            account.member.put("id", String.valueOf(++sequence));
            account.member.put("mobile", account.mobile);
        }
        for (String key : new String[] {"name", "sex", "carNo", "carStyle"}) {
            if (biz.containsKey(key)) {
                account.member.put(key, biz.get(key));
            }
        }
        return result(200, "ok", member(account));
    }

    private JSONObject member(Account account) {
        JSONObject member = new JSONObject(new LinkedHashMap<String, Object>(account.member));
        member.putAll(statistics(account.trips));
        return member;
    }

    // BindDevice (broadcast, mac, latitude, longitude) in, BindDevice with the requestId out.
    private JSONObject createTrip(Account account, JSONObject biz) {
        Date now = new Date();
        JSONObject device = new JSONObject();
        device.put("broadcast", biz.getString("broadcast"));
        device.put("mac", biz.getString("mac"));
        device.put("latitude", biz.getDouble("latitude"));
        device.put("longitude", biz.getDouble("longitude"));
        device.put("requestId", String.valueOf(++sequence));
        device.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
        Trip trip = new Trip(device.getString("requestId"), account, device, now);
        trips.put(trip.id, trip);
        account.trips.add(trip);
        if (account.member != null && device.getString("mac") != null) {
            account.member.put("car", device);
        }
        return result(200, "ok", device);
    }

    // DriveEvent (requestId, type, latitude, longitude) in, nothing out.
    private JSONObject uploadEvent(Account account, JSONObject biz) {
        Trip trip = trips.get(biz.getString("requestId"));
        if (trip == null || trip.account != account) {
            return result(404, "trip not found", null);
        }
        Double latitude = biz.getDouble("latitude");
        Double longitude = biz.getDouble("longitude");
        if (latitude == null || longitude == null || biz.getString("type") == null) {
            return result(400, "type and position required", null);
        }
        trip.events.add(new Event(biz.getString("type"), latitude, longitude, new Date()));
        return result(200, "ok", null);
    }

    // PathRequest (optional startDate/endDate, page, size) in, Page of PathSummary out, newest first.
    private JSONObject summary(Account account, JSONObject biz) {
        Map<String, JSONObject> byDate = new LinkedHashMap<>();
        for (Trip trip : inRange(account, biz.getString("startDate"), biz.getString("endDate"))) {
            String date = day(trip.start);
            JSONObject item = byDate.get(date);
            if (item == null) {
                item = new JSONObject();
                item.put("date", date);
                item.put("distance", 0.0);
                item.put("amount", 0);
                byDate.put(date, item);
            }
            item.put("distance", item.getDouble("distance") + distance(trip));
            item.put("amount", item.getInteger("amount") + 1);
        }
        for (JSONObject item : byDate.values()) {
            item.put("distance", round(item.getDouble("distance")));
        }
        return page(new ArrayList<Object>(byDate.values()), biz);
    }

    // PathRequest (startDate, endDate defaulting to startDate, page, size) in, Page of PathDetail
    // (without the events) out, newest first.
    private JSONObject list(Account account, JSONObject biz) {
        String startDate = biz.getString("startDate");
        String endDate = biz.getString("endDate") != null ? biz.getString("endDate") : startDate;
        List<Object> items = new ArrayList<>();
        for (Trip trip : inRange(account, startDate, endDate)) {
            items.add(detail(trip, false));
        }
        return page(items, biz);
    }

    private List<Trip> inRange(Account account, String startDate, String endDate) {
        List<Trip> found = new ArrayList<>();
        for (Trip trip : account.trips) {
            String date = day(trip.start);
            if ((startDate == null || date.compareTo(startDate) >= 0)
                    && (endDate == null || date.compareTo(endDate) <= 0)) {
                found.add(trip);
            }
        }
        Collections.reverse(found);
        return found;
    }

    private JSONObject page(List<Object> items, JSONObject biz) {
        int page = Math.max(1, biz.getIntValue("page"));
        int size = biz.getIntValue("size") > 0 ? biz.getIntValue("size") : items.size();
        int from = Math.min(items.size(), (page - 1) * size);
        JSONObject data = new JSONObject();
        data.put("list", new ArrayList<>(items.subList(from, Math.min(items.size(), from + size))));
        return result(200, "ok", data);
    }

    // PathDetail: times, distance, counts, start and end position, and (withEvents) the events.
    private JSONObject detail(Trip trip, boolean withEvents) {
        JSONObject counts = statistics(Collections.singletonList(trip));
        JSONObject data = new JSONObject();
        data.put("id", trip.id);
        data.put("memberId", trip.account.member == null ? null : trip.account.member.getString("id"));
        data.put("mac", trip.device.getString("mac"));
        data.put("broadcast", trip.device.getString("broadcast"));
        data.put("driveDate", trip.start);
        data.put("startTime", trip.start);
        data.put("endTime", trip.events.isEmpty() ? null : trip.events.get(trip.events.size() - 1).time);
        data.put("distance", counts.getDouble("totalDistance"));
        data.put("badCount", counts.getInteger("atypicalCount"));
        data.put("hitCount", counts.getInteger("accidentCount"));
        Double startLatitude = trip.device.getDouble("latitude");
        Double startLongitude = trip.device.getDouble("longitude");
        if ((startLatitude == null || startLongitude == null) && !trip.events.isEmpty()) {
            startLatitude = trip.events.get(0).latitude;
            startLongitude = trip.events.get(0).longitude;
        }
        position(data, "start", startLatitude, startLongitude);
        if (!trip.events.isEmpty()) {
            Event last = trip.events.get(trip.events.size() - 1);
            position(data, "end", last.latitude, last.longitude);
        }
        if (withEvents) {
            List<JSONObject> events = new ArrayList<>();
            for (Event event : trip.events) {
                JSONObject item = new JSONObject();
                item.put("requestId", trip.id);
                item.put("type", event.type);
                item.put("latitude", event.latitude);
                item.put("longitude", event.longitude);
                events.add(item);
            }
            data.put("detail", events);
        }
        return data;
    }

    // No geocoder here: the address is the position itself.
    private static void position(JSONObject data, String prefix, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return;
        }
        data.put(prefix + "Latitude", String.valueOf(latitude));
        data.put(prefix + "Longitude", String.valueOf(longitude));
        data.put(prefix + "Address", String.format(Locale.US, "%.5f, %.5f", latitude, longitude));
    }

    // Statistics: distance in km, time in seconds, crashes and abnormal driving events.
    private JSONObject statistics(List<Trip> trips) {
        double distance = 0;
        long millis = 0;
        int crashes = 0;
        int atypical = 0;
        for (Trip trip : trips) {
            distance += distance(trip);
            if (!trip.events.isEmpty()) {
                millis += trip.events.get(trip.events.size() - 1).time.getTime() - trip.start.getTime();
            }
            for (Event event : trip.events) {
                if ("CRASH".equals(event.type)) {
                    crashes++;
                } else if (ATYPICAL.contains(event.type)) {
                    atypical++;
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("totalDistance", round(distance));
        data.put("totalTime", (int) (millis / 1000));
        data.put("accidentCount", crashes);
        data.put("atypicalCount", atypical);
        return data;
    }

    /** The length in km of the track through the trip's event positions (haversine). */
    private static double distance(Trip trip) {
        double km = 0;
        for (int i = 1; i < trip.events.size(); i++) {
            Event a = trip.events.get(i - 1);
            Event b = trip.events.get(i);
            double dLat = Math.toRadians(b.latitude - a.latitude);
            double dLng = Math.toRadians(b.longitude - a.longitude);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                    * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            km += 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
        }
        return km;
    }

    private static double round(double km) {
        return Math.round(km * 100) / 100.0;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static JSONObject result(int code, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Usage: ApiServer PORT [VERSION_CODE VERSION_NAME DOWNLOAD_URL FORCE]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ApiServer server = args.length >= 5
                ? new ApiServer(Integer.parseInt(args[1]), args[2], args[3], Boolean.parseBoolean(args[4]))
                : new ApiServer(1, "1.0", "http://127.0.0.1:" + port + "/download/guard.apk", false);
        System.out.println("[ApiServer] listening on " + server.start(port));
    }
}
