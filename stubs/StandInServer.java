// Stand-in für archive.org und den GraphQL-Endpunkt der ARD Audiothek (nur JDK 17): ein kleiner, erfundener
// Katalog, den der Server wirklich nach der Anfrage filtert (Wörter, Sammlung, Sprache, Kategorie, Reihe).
//   java stubs/StandInServer.java [port]    (0 = freier Port; die erste Ausgabezeile ist die Basis-URL)
// Die App mit -Dohrwerk.baseUrl=<Basis-URL> schickt jede Anfrage hierher (Pfad und Query bleiben).
// Wege: /advancedsearch.php, /metadata/{id}, /download/{id}/{datei}, /services/img/{id}, POST /graphql
// (search, programSet), ARD-Medien /audio/{id}.mp3 und /image/{id}. Audio sind erzeugte WAV-Töne (2 s,
// 8 kHz als „64Kbps MP3“, sonst 16 kHz) unter den .mp3-Namen des Katalogs; Cover erzeugte JPEGs.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StandInServer {
    record Item(String id, String collection, String language, String title, String creator, String description,
                String license, int downloads, String... files) {}
    record Series(String id, String title, String station, String category, String synopsis) {}
    record Episode(String id, String series, String title, int duration, String date, String synopsis, boolean allow) {}

    static final String PD = "http://creativecommons.org/publicdomain/mark/1.0/", JSON = "application/json";
    static final String ARD = "https://api.ardaudiothek.de";
    static final List<Item> ITEMS = List.of(
        new Item("grimm_maerchen_stub_librivox", "librivoxaudio", "ger", "Ausgewählte Märchen", "Brüder Grimm",
            "<p>Zwei Märchen.</p>\n<p>Gelesen von Freiwilligen,<br />LibriVox &amp; Freunde.</p>", PD, 900,
            "maerchen_01_grimm_64kb.mp3|64Kbps MP3", "maerchen_02_grimm_64kb.mp3|64Kbps MP3",
            "maerchen_01_grimm.mp3|128Kbps MP3", "maerchen_02_grimm.mp3|128Kbps MP3",
            "grimm_maerchen_stub_librivox_meta.xml|Metadata", "maerchen_cover.jpg|JPEG", "__ia_thumb.jpg|Item Tile"),
        new Item("sherlock_stub_librivox", "librivoxaudio", "English", "Adventures of a Consulting Detective",
            "Arthur Conan Doyle", "Two short stories.", PD, 1200, "sherlock_01_64kb.mp3|64Kbps MP3",
            "sherlock_01.mp3|128Kbps MP3", "sherlock_stub_librivox_meta.xml|Metadata"),
        new Item("otr_night_watch_stub", "oldtimeradio", "English", "The Night Watch", "Mutual Radio",
            "Detective stories from 1948.", "https://creativecommons.org/licenses/by-nc-sa/4.0/", 700,
            "night_watch_e01.mp3|VBR MP3", "night_watch_e01_64kb.mp3|64Kbps MP3", "night_watch_e01_sample.mp3|MP3 Sample",
            "night_watch_e02.mp3|VBR MP3", "night_watch_e02_64kb.mp3|64Kbps MP3", "night_watch.jpg|JPEG"),
        new Item("otr_funkstreife_stub", "oldtimeradio", "Deutsch", "Funkstreife 1953", "NWDR", "Ein Kriminalhörspiel.",
            null, 200, "funkstreife.mp3|VBR MP3", "funkstreife_64kb.mp3|64Kbps MP3"),
        new Item("hoespielprojekt-de-archiv", "hoerspielprojekt", "ger", "Hoerspielprojekt.de", "Hoerspielprojekt.de",
            "Freie Hörspiele.", null, 50, "Der_Leuchtturm_Teil_2_hoerspielprojekt-de.mp3|VBR MP3",
            "Der_Leuchtturm_Teil_1_hoerspielprojekt-de.mp3|VBR MP3", "Nebelnacht_hoerspielprojekt-de.mp3|VBR MP3",
            "Funkstille_Folge_10.mp3|VBR MP3", "Funkstille_Folge_9.mp3|VBR MP3", "hoespielprojekt-de-archiv_meta.xml|Metadata"));
    static final List<Series> SERIES = List.of(
        new Series("stub-ps-1", "Nachtzug nach Lübeck", "NDR Kultur", "Hörspiel", "Ein Krimi in drei Folgen."),
        new Series("stub-ps-2", "Wissen am Morgen", "SWR2", "Wissen", "Kurze Beiträge aus der Forschung."));
    static final List<Episode> EPISODES = List.of(
        new Episode("stub-ep-1", "stub-ps-1", "Abfahrt", 1860, "2024-01-05T06:00:00+01:00", "Der Zug verlässt Basel.", true),
        new Episode("stub-ep-2", "stub-ps-1", "Halt in Hamburg", 1745, "2024-01-12T06:00:00+01:00", "Ein Koffer fehlt.", true),
        new Episode("stub-ep-3", "stub-ps-1", "Ankunft", 1900, "2024-01-19T06:00:00+01:00", "Nur im Radio.", false),
        new Episode("stub-ep-4", "stub-ps-2", "Backstein in Lübeck", 600, "2024-02-01T07:30:00+01:00", "Wie Dome entstanden.", true));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/", 4);
        Item item = p.length > 2 ? ITEMS.stream().filter(i -> i.id.equals(p[2])).findFirst().orElse(null) : null;
        String format = item != null && p.length == 4 ? format(item, p[3]) : null;
        try (ex) {
            if (path.equals("/advancedsearch.php")) send(ex, JSON, json(search(query(ex))));
            else if (path.equals("/graphql")) send(ex, JSON, json(graphql(new String(ex.getRequestBody().readAllBytes(), UTF_8))));
            else if (path.startsWith("/metadata/")) send(ex, JSON, json(item == null ? map() : metadata(item)));
            else if (path.startsWith("/download/") && format != null) send(ex, null, bytes(item, p[3], format));
            else if (path.startsWith("/services/img/") || path.startsWith("/image/")) send(ex, "image/jpeg", jpeg(path));
            else if (EPISODES.stream().anyMatch(e -> path.equals("/audio/" + e.id + ".mp3"))) send(ex, null, wav(16000, path));
            else ex.sendResponseHeaders(404, -1);
        }
    }

    static void send(HttpExchange ex, String type, Object body) throws IOException {
        byte[] b = body instanceof String s ? s.getBytes(UTF_8) : (byte[]) body;
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    static Map<String, List<String>> query(HttpExchange ex) {
        Map<String, List<String>> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.computeIfAbsent(dec(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? dec(kv[1]) : "");
        }
        return q;
    }

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    static String one(Map<String, List<String>> q, String key, String fallback) {
        return q.getOrDefault(key, List.of(fallback)).get(0);
    }

    // archive.org: q = "collection:X AND mediatype:audio [AND language:(A OR B)] [AND (Wörter)]"
    static Map<String, Object> search(Map<String, List<String>> q) throws IOException {
        String query = one(q, "q", ""), collection = group(query, "collection:(\\S+)");
        String mediatype = group(query, "mediatype:(\\w+)"), languages = group(query, "language:\\(([^)]*)\\)");
        // Only AND is dropped, and every other word, OR and NOT included, must appear as a
        // lowercase substring of title, creator or description; archive.org treats AND, OR and NOT
        // as operators and matches indexed terms, not substrings.
        List<String> words = Arrays.stream(query.replaceAll("collection:\\S+|mediatype:\\w+|language:\\([^)]*\\)", " ")
            .split("[\\s()]+")).filter(w -> !w.isEmpty() && !w.equals("AND")).map(StandInServer::low).toList();
        List<String> fields = q.getOrDefault("fl[]", List.of("identifier"));
        // Any sort[] starting with downloads gives descending downloads, even downloads asc, and
        // any other sort keeps catalog order; archive.org sorts by the named field in the given
        // direction.
        boolean byDownloads = one(q, "sort[]", "").startsWith("downloads");
        List<Item> found = ITEMS.stream()
            .filter(i -> collection == null || i.collection.equals(collection))
            .filter(i -> mediatype == null || mediatype.equals("audio"))
            .filter(i -> languages == null || List.of(languages.split(" OR ")).contains(i.language))
            .filter(i -> matches(words, i.title, i.creator, i.description))
            .sorted(Comparator.comparingInt(i -> byDownloads ? -i.downloads : 0))
            .limit(Integer.parseInt(one(q, "rows", "50"))).toList();
        List<Object> docs = new ArrayList<>();
        for (Item i : found) {
            var all = map("identifier", i.id, "title", i.title, "creator", i.creator, "runtime", runtime(i));
            all.keySet().retainAll(fields);
            docs.add(all);
        }
        // numFound is the count returned after the rows limit, while archive.org reports the total
        // number of hits, and no responseHeader is sent here.
        return map("response", map("numFound", docs.size(), "start", 0, "docs", docs));
    }

    static Map<String, Object> metadata(Item i) throws IOException {
        List<Object> files = new ArrayList<>();
        for (String f : i.files) {
            String[] nf = f.split("\\|");
            byte[] b = bytes(i, nf[0], nf[1]);
            var m = map("name", nf[0], "format", nf[1], "size", String.valueOf(b.length));
            if (nf[0].endsWith(".mp3")) m.put("length", String.valueOf(seconds(b)));
            files.add(m);
        }
        return map("metadata", map("identifier", i.id, "title", i.title, "creator", i.creator, "description", i.description,
            "language", i.language, "licenseurl", i.license, "runtime", runtime(i)), "files", files);
    }

    /** Laufzeit als H:MM:SS: die längste Fassung (Summe ihrer Audiodateien) dessen, was der Eintrag ausliefert. */
    static String runtime(Item i) throws IOException {
        Map<String, Double> perFormat = new HashMap<>();
        for (String f : i.files) {
            String[] nf = f.split("\\|");
            if (nf[0].endsWith(".mp3")) perFormat.merge(nf[1], seconds(bytes(i, nf[0], nf[1])), Double::sum);
        }
        long s = Math.round(perFormat.values().stream().max(Double::compare).orElse(0.0));
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Dauer eines WAV aus seinem Kopf: Datenbytes durch Bytes je Sekunde. */
    static double seconds(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        return b.getInt(40) / (double) b.getInt(28);
    }

    static String format(Item i, String name) {
        return Arrays.stream(i.files).filter(f -> f.startsWith(name + "|")).map(f -> f.substring(name.length() + 1))
            .findFirst().orElse(null);
    }

    static byte[] bytes(Item i, String name, String format) throws IOException {
        if (format.equals("Metadata")) return ("<metadata><identifier>" + i.id + "</identifier><title>" + i.title
            + "</title><creator>" + i.creator + "</creator></metadata>\n").getBytes(UTF_8);
        return name.endsWith(".jpg") ? jpeg(i.id + name) : wav(format.startsWith("64") ? 8000 : 16000, name);
    }

    // ARD Audiothek: Suche (Reihen und Folgen) und eine Reihe mit ihren Folgen, neueste zuerst.
    static Map<String, Object> graphql(String body) {
        // The GraphQL text is never parsed: a search is recognised by the substring search(, limit
        // and first are read by pattern with 50 and 200 as fallbacks, and every field is returned
        // whatever the query selects, whereas a GraphQL server returns only the selected fields
        // and rejects invalid queries.
        if (body.contains("search(")) {
            int limit = Integer.parseInt(group(body + "limit: 50", "limit:\\s*(\\d+)"));
            List<String> words = List.of(low(variable(body, "q")).split("\\s+"));
            List<Object> sets = SERIES.stream().filter(s -> matches(words, s.title, s.synopsis, s.category)).limit(limit)
                .map(s -> (Object) map("id", s.id, "title", s.title, "image", image(s.id),
                    "numberOfElements", EPISODES.stream().filter(e -> e.series.equals(s.id)).count(),
                    "publicationService", map("title", s.station), "editorialCategory", map("title", s.category))).toList();
            List<Object> items = EPISODES.stream().filter(e -> matches(words, e.title, e.synopsis, series(e.series).title,
                series(e.series).category)).limit(limit).map(StandInServer::episode).toList();
            return map("data", map("search", map("programSets", map("nodes", sets), "items", map("nodes", items))));
        }
        Series s = series(variable(body, "id"));
        if (s == null) return map("data", map("programSet", null));
        List<Object> items = EPISODES.stream().filter(e -> e.series.equals(s.id))
            .sorted(Comparator.comparing((Episode e) -> e.date).reversed())
            .limit(Integer.parseInt(group(body + "first: 200", "first:\\s*(\\d+)"))).map(StandInServer::episode).toList();
        return map("data", map("programSet", map("synopsis", s.synopsis, "items", map("nodes", items))));
    }

    static Series series(String id) { return SERIES.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }

    static Map<String, Object> image(String id) { return map("url1X1", ARD + "/image/" + id + "?w={width}"); }

    static Object episode(Episode e) {
        Series s = series(e.series);
        return map("id", e.id, "title", e.title, "duration", e.duration, "publishDate", e.date, "synopsis", e.synopsis,
            "image", image(e.id), "programSet", map("title", s.title, "publicationService", map("title", s.station),
                "editorialCategory", map("title", s.category)),
            "audios", List.of(map("downloadUrl", ARD.replace("https", "http") + "/audio/" + e.id + ".mp3", "allowDownload", e.allow)));
    }

    // ---- Helfer: Suche, JSON, WAV, JPEG ----

    static boolean matches(List<String> words, String... texts) {
        String all = low(String.join(" ", texts));
        return words.stream().allMatch(all::contains);
    }

    static String low(String s) { return s.toLowerCase(Locale.ROOT); }

    static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /** Ein String-Wert aus dem JSON-Text ("variables" der App: nur \", \\ und \/ sind maskiert). */
    static String variable(String body, String key) {
        String raw = group(body, "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
        return raw == null ? "" : raw.replaceAll("\\\\(.)", "$1");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
            .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List<?> l) return l.stream().map(StandInServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : c);
        return b.append('"').toString();
    }

    /** 2 s Sinuston als WAV, 16 bit mono; die Tonhöhe hängt am Namen. */
    static byte[] wav(int rate, String name) {
        int n = rate * 2, tone = 220 + Math.floorMod(name.hashCode(), 440);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * tone * i / rate)));
        return b.array();
    }

    static byte[] jpeg(String key) throws IOException {
        var img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(new Color(key.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
