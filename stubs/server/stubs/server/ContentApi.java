// Stand-in server: the content API (search, links, trailers, subscriptions, clock, update) over its own data file content.json.
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;

final class ContentApi {
    private final Map<String, Object> data;
    private final Map<String, Integer> searchCounts = new HashMap<>();
    private final Map<String, String> tempLinks = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> subscriptions = new HashMap<>();
    private int lastSubscriptionId;

    @SuppressWarnings("unchecked")
    ContentApi(Object data) {
        this.data = (Map<String, Object>) data;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    private static String s(Map<String, Object> m, String key) {
        return (String) m.get(key);
    }

    synchronized Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "/offset.php": return Base64.getEncoder().encodeToString(String.valueOf(System.currentTimeMillis() / 1000 + Long.getLong("stub.clock.skew", 0)).getBytes());
            case "/latest.php": return System.getProperty("stub.latest", Json.write(data.get("latest")));
            case "/search-top.php": return top();
            case "/search.php": return search(p.get("keyword"), p.get("type"));
            case "/temp-get-links.php": return links(p.get("code"), p.get("type"));
            case "/get-final.php":
                String file = tempLinks.get(p.get("link"));
                return Json.write(file == null ? Json.obj("status", "nok", "data", Json.obj()) : Json.obj("status", "ok", "data", Json.obj("link", file)));
            case "/trailers-list.php": return trailers();
            case "/trailers-watch.php":
                for (Map<String, Object> t : list(data, "trailers")) if (s(t, "target").equals(p.get("target"))) return s(t, "video");
                return "";
            case "/subscription/list.php": return subscriptionList(p.get("email"));
            case "/subscription/subscribe.php": return subscribe(p.get("email"), p.get("title"), p.get("userId"));
            case "/subscription/trigger.php": return trigger(p.get("email"), p.get("id"));
            case "/subscription/unsubscribe.php": return unsubscribe(p.get("email"), p.get("id"));
            case "/poster.png": return poster(Integer.parseInt(p.getOrDefault("w", "200")), Integer.parseInt(p.getOrDefault("h", "300")));
            default: return null;
        }
    }

    private String top() {
        List<Map.Entry<String, Integer>> counts = new ArrayList<>(searchCounts.entrySet());
        counts.sort((a, b) -> b.getValue() - a.getValue());
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.subList(0, Math.min(10, counts.size()))) out.add(Json.obj("keyword", e.getKey()));
        return Json.write(out);
    }

    private String search(String keyword, String type) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        searchCounts.merge(k, 1, Integer::sum);
        List<Object> groups = new ArrayList<>();
        for (String kind : "subtitle".equals(type) ? new String[]{"subtitle"} : new String[]{"movie", "serial"}) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> e : list(data, kind)) {
                if (!s(e, "name").toLowerCase(Locale.ROOT).contains(k)) continue;
                items.add(kind.equals("subtitle") ? Json.obj("title", s(e, "name"), "subtitle", s(e, "release"), "code", s(e, "code"))
                        : Json.obj("year", s(e, "year"), "name", s(e, "name"), "title", s(e, "title"), "summary", s(e, "summary"),
                        "imageURL", data.get("poster"), "code", s(e, "code")));
            }
            if (!items.isEmpty()) groups.add(Json.obj("type", kind, "title", ((Map<?, ?>) data.get("groups")).get(kind), "items", items));
        }
        return Json.write(groups);
    }

    private Map<String, Object> find(String kind, String code) {
        for (Map<String, Object> e : list(data, kind)) if (s(e, "code").equals(code)) return e;
        return null;
    }

    private String temp(String host, String file) {
        String link = host + "/dl/" + UUID.randomUUID();
        tempLinks.put(link, file);
        return link;
    }

    private List<Object> files(Map<String, Object> e, String key, String host) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : list(e, key)) {
            out.add(f.containsKey("subtitle") ? Json.obj("title", s(f, "title"), "subtitle", s(f, "subtitle"), "link", temp(host, s(f, "file")))
                    : Json.obj("title", s(f, "title"), "link", temp(host, s(f, "file"))));
        }
        return out;
    }

    private String links(String code, String type) {
        List<Object> out = new ArrayList<>();
        if (type.equals("movie") && find("movie", code) != null) {
            out = files(find("movie", code), "files", "http://api.linkserver.example");
        } else if (type.equals("serial") && find("serial", code) != null) {
            for (Map<String, Object> season : list(find("serial", code), "seasons")) {
                out.add(Json.obj("title", s(season, "title"), "subtitle", list(season, "episodes").size() + " قسمت",
                        "link", "http://handle.media-host.example/temp-get-links.php?type=season&code=" + s(season, "code"), "code", s(season, "code")));
            }
        } else if (type.equals("season")) {
            for (Map<String, Object> serial : list(data, "serial")) {
                for (Map<String, Object> season : list(serial, "seasons")) {
                    if (s(season, "code").equals(code)) out = files(season, "episodes", "http://handle.media-host.example");
                }
            }
        } else if (type.equals("subtitle") && find("subtitle", code) != null) {
            Map<String, Object> e = find("subtitle", code);
            out.add(Json.obj("name", s(e, "name"), "year", s(e, "year"), "imageURL", data.get("poster")));
            out.add(files(e, "files", "http://api.linkserver.example"));
        }
        return Json.write(out);
    }

    private String trailers() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : list(data, "trailers")) {
            // a test's hook: -Dstub.height.TARGET gives that trailer another height (e.g. an empty one)
            out.add(Json.obj("title", s(t, "title"), "target", s(t, "target"), "height", System.getProperty("stub.height." + s(t, "target"), s(t, "height")), "width", s(t, "width"),
                    "imageURL", data.get("poster") + "?w=" + s(t, "width") + "&h=" + s(t, "height")));
        }
        return Json.write(out);
    }

    private List<Map<String, Object>> subscriptionsOf(String email) {
        return subscriptions.computeIfAbsent(email, e -> new ArrayList<>());
    }

    private String subscriptionList(String email) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : subscriptionsOf(email)) out.add(Json.obj("title", s.get("title"), "id", s.get("id"), "active", s.get("active"), "userId", s.get("userId")));
        return Json.write(out);
    }

    private String subscribe(String email, String title, String userId) {
        for (Map<String, Object> s : subscriptionsOf(email)) if (s.get("title").equals(title)) return "IS_SUBSCRIBED";
        subscriptionsOf(email).add(Json.obj("title", title, "id", String.valueOf(++lastSubscriptionId), "active", true, "userId", userId));
        return "DONE";
    }

    private String trigger(String email, String id) {
        for (Map<String, Object> s : subscriptionsOf(email)) {
            if (s.get("id").equals(id)) {
                s.put("active", !(Boolean) s.get("active"));
                return (Boolean) s.get("active") ? "1" : "0";
            }
        }
        return "";
    }

    private String unsubscribe(String email, String id) {
        for (Iterator<Map<String, Object>> it = subscriptionsOf(email).iterator(); it.hasNext(); ) {
            if (it.next().get("id").equals(id)) {
                it.remove();
                return "DONE";
            }
        }
        return "NOT_FOUND";
    }

    private byte[] poster(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(s(data, "posterColor")).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
