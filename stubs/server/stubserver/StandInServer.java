// Stand-in for the two servers the app talks to, which can't be reached here: the LPP data API
// (station/arrival, station/station-details, station/timetable under /api) and the message server
// (/lppbus.php). Answers are computed from lpp-data.json and messages.json beside this file, on the
// Europe/Ljubljana clock. Run: java ... stubserver.StandInServer PORT, then point the app at it with
// -Dlpp.api=http://127.0.0.1:PORT/api -Dlppbus.url=http://127.0.0.1:PORT/lppbus.php
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StandInServer {
    private static final ZoneId ZONE = ZoneId.of("Europe/Ljubljana");
    /** How many of a route's next departures an arrival answer lists. */
    private static final int NEXT_DEPARTURES = 3;

    private final JsonArray stations;
    private final JsonArray messages;
    private final HttpServer server;

    public StandInServer(int port) throws IOException {
        stations = read("stubs/server/lpp-data.json").getAsJsonArray("stations");
        messages = read("stubs/server/messages.json").getAsJsonArray("messages");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/station/arrival", ex -> answer(ex, arrivals(station(query(ex, "station_code")))));
        server.createContext("/api/station/station-details", ex -> answer(ex, details(station(query(ex, "station-code")))));
        server.createContext("/api/station/timetable", ex -> answer(ex, timetable(station(query(ex, "station-code")), queryAll(ex, "route-group-number"))));
        server.createContext("/lppbus.php", ex -> answer(ex, message(query(ex, "ver"), query(ex, "locale"))));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in servers on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonObject read(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<String> queryAll(HttpExchange ex, String key) {
        List<String> values = new ArrayList<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) {
                values.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String query(HttpExchange ex, String key) {
        List<String> values = queryAll(ex, key);
        return values.isEmpty() ? "" : values.get(0);
    }

    /** Unknown stations and bad queries get 404, as a missing resource. */
    private void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject station(String code) {
        for (JsonElement station : stations) {
            if (station.getAsJsonObject().get("code").getAsString().equals(code)) {
                return station.getAsJsonObject();
            }
        }
        return null;
    }

    private static String routeName(JsonObject route) {
        return route.get("prefix").getAsString() + route.get("group").getAsString() + route.get("suffix").getAsString();
    }

    private static String data(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("success", true);
        root.add("data", data);
        return root.toString();
    }

    /** The route's departures of one service day; hours of 24 and above run into the next day. */
    private static List<LocalDateTime> departures(JsonObject route, LocalDateTime serviceDay) {
        List<LocalDateTime> times = new ArrayList<>();
        JsonArray hours = route.getAsJsonArray("hours");
        for (int hour = hours.get(0).getAsInt(); hour <= hours.get(1).getAsInt(); hour++) {
            for (JsonElement minute : route.getAsJsonArray("minutes")) {
                times.add(serviceDay.plusHours(hour).plusMinutes(minute.getAsInt()));
            }
        }
        return times;
    }

    private String arrivals(JsonObject station) {
        if (station == null) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now(ZONE);
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        JsonArray arrivals = new JsonArray();
        for (JsonElement element : station.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            List<LocalDateTime> times = departures(route, today.minusDays(1));
            times.addAll(departures(route, today));
            times.addAll(departures(route, today.plusDays(1)));
            times.removeIf(time -> time.isBefore(now));
            times.sort(null);
            for (LocalDateTime time : times.subList(0, Math.min(NEXT_DEPARTURES, times.size()))) {
                JsonObject arrival = new JsonObject();
                arrival.addProperty("route_name", routeName(route));
                arrival.addProperty("trip_name", route.get("trip").getAsString());
                arrival.addProperty("eta_min", Duration.between(now, time).toMinutes());
                arrival.addProperty("depot", route.get("depot").getAsInt());
                arrival.addProperty("type", route.get("type").getAsInt());
                arrivals.add(arrival);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("code_id", station.get("code").getAsString());
        info.addProperty("name", station.get("name").getAsString());
        JsonObject data = new JsonObject();
        data.add("station", info);
        data.add("arrivals", arrivals);
        return data(data);
    }

    private String details(JsonObject station) {
        if (station == null) {
            return null;
        }
        Set<String> groups = new LinkedHashSet<>();
        for (JsonElement route : station.getAsJsonArray("routes")) {
            groups.add(route.getAsJsonObject().get("group").getAsString());
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", station.get("name").getAsString());
        data.add("route_groups_on_station", new Gson().toJsonTree(groups));
        return data(data);
    }

    private String timetable(JsonObject station, List<String> groupNumbers) {
        if (station == null) {
            return null;
        }
        JsonArray groups = new JsonArray();
        for (String groupNumber : groupNumbers) {
            JsonArray routes = new JsonArray();
            for (JsonElement element : station.getAsJsonArray("routes")) {
                JsonObject route = element.getAsJsonObject();
                if (!route.get("group").getAsString().equals(groupNumber)) {
                    continue;
                }
                JsonArray timetable = new JsonArray();
                JsonArray hours = route.getAsJsonArray("hours");
                for (int hour = hours.get(0).getAsInt(); hour <= hours.get(1).getAsInt(); hour++) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("hour", hour);
                    entry.add("minutes", route.get("minutes"));
                    timetable.add(entry);
                }
                JsonObject out = new JsonObject();
                out.addProperty("route_number_prefix", route.get("prefix").getAsString());
                out.addProperty("group_name", groupNumber);
                out.addProperty("route_number_suffix", route.get("suffix").getAsString());
                out.addProperty("name", route.get("trip").getAsString());
                out.add("timetable", timetable);
                routes.add(out);
            }
            JsonObject group = new JsonObject();
            group.addProperty("route_group_number", groupNumber);
            group.add("routes", routes);
            groups.add(group);
        }
        JsonObject data = new JsonObject();
        data.add("route_groups", groups);
        return data(data);
    }

    /** The first message whose version range and language fit, without the matching keys; else blank. */
    private String message(String version, String language) {
        int ver;
        try {
            ver = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return "";
        }
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject().deepCopy();
            JsonArray versions = message.remove("versions").getAsJsonArray();
            if (versions.get(0).getAsInt() <= ver && ver <= versions.get(1).getAsInt()
                    && message.remove("language").getAsString().equals(language)) {
                return message.toString();
            }
        }
        return "";
    }
}
