// Stands in for the app's web service (the *.axd handlers at fenvomex.host, the media images and the Bible zips), the AI tunnel and the feedback service: one HTTP server on 127.0.0.1 that keeps its state in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServiceStandIn {
    // The tables DBSync reads from a sync reply, in its order, with the key column it matches rows on
    static final String[][] TABLES = {{"Categories", "CategoryGUID"}, {"MemoryVerses", "MemoryVerseGUID"},
            {"MemoryVersesXCategories", "MemoryVerseXCategoryGUID"}, {"UsersXCategories", "UserXCategoryGUID"},
            {"Bibles", "BibleId"}, {"UsersXBadges", "UserXBadgeGuid"}, {"UserRewards", "UserName"},
            {"MemoryVerseStats", "MemoryVerseStatGuid"}, {"MemoryVerseHeatMaps", "MemoryVerseGuid"}, {"Groups", "GroupId"},
            {"UsersXGroups", "UsersXGroupsId"}, {"BibleNotes", "BibleNoteGuid"}, {"BibleTags", "BibleTagGuid"},
            {"BibleTagsXVerses", "BibleTagXVerseGuid"}, {"BibleBookmarks", "BibleBookmarkGuid"},
            {"DictationExceptions", "DictationExceptionGuid"}, {"Subscriptions", "SubscriptionId"}};
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'-00:00'");

    static class User {
        String userName, password, nickName, authCode, forwardingAddress = "", weeklyReview = "no", dailyReview = "no";
    }

    // One synced row: its columns (names matched without case), the change number and the device that sent it
    static class Row {
        TreeMap<String, String> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long seq;
        String device = "";
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    final Map<String, User> mUsers = new HashMap<>();
    // user name (lower case) -> table -> key (upper case) -> row
    final Map<String, Map<String, LinkedHashMap<String, Row>>> mData = new HashMap<>();
    private final Map<String, Long> mAcked = new HashMap<>();
    private final Map<String, Long> mPending = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    final Map<String, byte[]> mMedia = new HashMap<>();
    private long mSeq;
    final List<String[]> mKjv = new ArrayList<>();
    final StandInGroups mGroups = new StandInGroups(this);
    final StandInExtras mExtras = new StandInExtras(this);

    private WebServiceStandIn(int port) throws IOException {
        loadKjv();
        loadLibrary();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public static WebServiceStandIn start(int port) throws IOException {
        return new WebServiceStandIn(port);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Web service stand-in at " + server.getBaseUrl() + " (run the app with -Dfenvomex.host=" + server.getBaseUrl() + ")");
    }

    // The KJV chapters as "Book|chapter|verse|text" lines, from the class path or from stubs/standin
    private void loadKjv() throws IOException {
        InputStream in = WebServiceStandIn.class.getResourceAsStream("kjv.txt");
        byte[] bytes = in != null ? readAll(in) : Files.readAllBytes(Paths.get(System.getProperty("standin.kjv", "stubs/standin/kjv.txt")));
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
            if (line.split("\\|", 4).length == 4)
                mKjv.add(line.split("\\|", 4));
    }

    // The public verse library that the app ships (the INSERTs of src/main/sql/fenvomex.sql), kept under the user name "": what selectpubliccollection copies
    private void loadLibrary() throws IOException {
        java.nio.file.Path sql = Paths.get(System.getProperty("standin.library", "src/main/sql/fenvomex.sql"));
        if (!Files.exists(sql))
            return;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("INSERT INTO (\\w+) \\(([^)]*)\\) VALUES|\\(((?:'(?:[^']|'')*'|[^'();])*)\\)|;")
                .matcher(new String(Files.readAllBytes(sql), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", ""));
        String table = null;
        String[] columns = null;
        while (m.find()) {
            if (m.group(1) != null) {
                table = m.group(1);
                columns = m.group(2).split(",\\s*");
            } else if (m.group(3) != null && table != null) {
                java.util.regex.Matcher value = java.util.regex.Pattern.compile("'((?:[^']|'')*)'|[^,\\s]+").matcher(m.group(3));
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length && value.find(); i++)
                    row.put(columns[i], value.group(1) != null ? value.group(1).replace("''", "'") : value.group());
                store("", table, row, "");
            } else if (m.group().equals(";")) {
                table = null;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            Object[] reply;
            synchronized (this) {
                if (path.startsWith("/media/") && name.equals("media.jpg")) {
                    byte[] image = mMedia.get(path.split("/")[2].toLowerCase());
                    reply = image == null ? notFound() : new Object[]{200, "image/jpeg", image};
                } else if (path.startsWith("/Bibles/") && name.endsWith(".zip")) {
                    byte[] zip = mExtras.bibleZip(name.substring(0, name.length() - 4));
                    reply = zip == null ? notFound() : new Object[]{200, "application/zip", zip};
                } else {
                    reply = route(name, q, body);
                }
            }
            if (reply[2] instanceof StandInExtras.Stream) {
                ((StandInExtras.Stream) reply[2]).send(ex);
                return;
            }
            byte[] out = reply[2] instanceof byte[] ? (byte[]) reply[2] : String.valueOf(reply[2]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
            ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = ("ERROR! " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private Object[] route(String name, Map<String, String> q, byte[] body) {
        switch (name) {
            case "scripturesync.axd": {
                String reply = sync(q, new String(body, StandardCharsets.UTF_8));
                return reply == null ? new Object[]{401, "text/plain", "ERROR! Not authorized"} : text(reply);
            }
            case "scripturesyncsuccess.axd":
                Long pending = mPending.remove(key(q.get("username"), q.get("deviceid")));
                if (pending != null)
                    mAcked.put(key(q.get("username"), q.get("deviceid")), pending);
                return text("success");
            case "scripturelogin.axd": {
                User user = mUsers.get(lower(q.get("email")));
                return text(user != null && user.password.equals(q.get("password")) ? loginReply(user) : "Login Failed");
            }
            case "scriptureuserexists.axd": {
                User user = mUsers.get(lower(q.get("email")));
                return text(user == null ? "false" : loginReply(user));
            }
            case "scriptureregistration.axd":
                return text(register(q));
            case "scripturesettings.axd":
                return settings(q);
            case "scriptureimport.axd":
                return text(importVerses(q.get("reference")));
            case "scripturesharing.axd":
                return share(q);
            case "scripturerankings.axd":
                return xml(rankings(q));
            case "scriptureuserrank.axd":
                return text(userRank(q.get("username")));
            case "scriptureaudioupload.axd": {
                String file = q.get("filename");
                if (file == null || file.isEmpty() || body.length == 0)
                    return text("ERROR! no file");
                mFiles.put(file, body);
                if (file.endsWith(".png") || file.endsWith(".jpg"))
                    mMedia.put(file.substring(0, file.length() - 4).toLowerCase(), body);
                return text("success");
            }
            case "scriptureaudio.axd": {
                byte[] file = mFiles.get(q.get("filename"));
                return file == null ? notFound() : new Object[]{200, "application/octet-stream", file};
            }
            case "scripturegroups.axd":
                return mGroups.handle(q, body);
            case "aitunnel.axd":
                return mExtras.ai(q, new String(body, StandardCharsets.UTF_8));
            case "feedback":
                return mExtras.feedback(new String(body, StandardCharsets.UTF_8));
            default:
                return notFound();
        }
    }

    // ===== Accounts =====

    private static String loginReply(User user) {
        return user.authCode + "," + user.nickName + "," + user.userName;
    }

    private String register(Map<String, String> q) {
        String email = lower(q.get("email")).trim();
        String password = q.get("password");
        if (!email.matches("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+"))
            return "Registration Failed:1";
        if (password == null || password.isEmpty())
            return "Registration Failed:2";
        if (mUsers.containsKey(email))
            return "Registration Failed:5";
        User user = new User();
        user.userName = email;
        user.password = password;
        user.nickName = q.get("nickname") == null ? "" : q.get("nickname");
        user.authCode = UUID.randomUUID().toString().toUpperCase();
        user.forwardingAddress = email;
        mUsers.put(email, user);
        return user.authCode;
    }

    // Null unless the user is registered and the auth code is his
    User authorized(Map<String, String> q) {
        User user = mUsers.get(lower(q.get("username")));
        return user != null && user.authCode.equalsIgnoreCase(String.valueOf(q.get("authcode"))) ? user : null;
    }

    private Object[] settings(Map<String, String> q) {
        User user = authorized(q);
        if (user == null)
            return new Object[]{403, "text/plain", "ERROR! Not authorized"};
        if ("save".equalsIgnoreCase(q.get("mode"))) {
            if (q.get("forwardingaddress") != null) user.forwardingAddress = q.get("forwardingaddress");
            if (q.get("nickname") != null) user.nickName = q.get("nickname");
            if (q.get("weeklyreview") != null) user.weeklyReview = q.get("weeklyreview");
            if (q.get("dailyreview") != null) user.dailyReview = q.get("dailyreview");
            return text("success");
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("UserName", user.userName);
        row.put("ForwardingAddress", user.forwardingAddress);
        row.put("NickName", user.nickName);
        row.put("WeeklyReview", user.weeklyReview);
        row.put("DailyReview", user.dailyReview);
        return xml(toXml("Profile", List.of(row)));
    }

    // ===== Sync =====

    private String sync(Map<String, String> q, String changes) {
        String userName = q.get("username");
        String device = q.get("deviceid") == null ? "" : q.get("deviceid");
        User user = mUsers.get(lower(userName));
        // Devices of users without an account (anonymous ones) have nothing here
        if (user == null)
            return emptySyncReply();
        if (!user.authCode.equalsIgnoreCase(q.get("authcode")))
            return null;
        for (Map.Entry<String, List<Map<String, String>>> table : parseDataSet(changes).entrySet())
            for (Map<String, String> values : table.getValue())
                store(userName, table.getKey(), values, device);
        String k = key(userName, device);
        long acked = mAcked.getOrDefault(k, 0L);
        mPending.put(k, mSeq);
        StringBuilder out = new StringBuilder();
        for (String[] table : TABLES) {
            List<Row> rows = new ArrayList<>();
            for (Row row : tableOf(userName, table[0]).values())
                if (row.seq > acked && !row.device.equals(device))
                    rows.add(row);
            if (!rows.isEmpty())
                appendTable(out, table[0], table[1], rows);
        }
        return out.length() == 0 ? emptySyncReply() : out.toString();
    }

    // A header of a table without rows: the reply the sync parser reads as "nothing new"
    private static String emptySyncReply() {
        return "|TableName|\nUserRewards\n|RecordCount|\n0\n|ColumnCount|\n0\n|ColumnNames|\n";
    }

    private static void appendTable(StringBuilder out, String table, String keyColumn, List<Row> rows) {
        List<String> columns = new ArrayList<>();
        columns.add(keyColumn);
        for (Row row : rows)
            for (String column : row.data.keySet())
                if (columns.stream().noneMatch(column::equalsIgnoreCase))
                    columns.add(column);
        out.append("|TableName|\n").append(table).append("\n|RecordCount|\n").append(rows.size())
                .append("\n|ColumnCount|\n").append(columns.size()).append("\n|ColumnNames|\n");
        for (String column : columns)
            out.append(column).append('\n');
        for (Row row : rows) {
            out.append("|Data|\n");
            for (String column : columns) {
                String value = row.data.get(column);
                out.append(value == null ? "|null|" : value.replace("\r\n", "\\r\\n").replace("\r", "\\n").replace("\n", "\\n")).append('\n');
            }
        }
    }

    LinkedHashMap<String, Row> tableOf(String userName, String table) {
        return mData.computeIfAbsent(lower(userName), u -> new HashMap<>()).computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    static String keyColumn(String table) {
        for (String[] t : TABLES)
            if (t[0].equalsIgnoreCase(table))
                return t[1];
        return null;
    }

    // Keeps the newer of the stored and the sent row (by ModifiedOn); UserRewards keep the higher points and level
    void store(String userName, String table, Map<String, String> values, String device) {
        String keyColumn = keyColumn(table);
        if (keyColumn == null)
            return;
        TreeMap<String, String> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        data.putAll(values);
        String id = data.get(keyColumn);
        if (id == null || id.isEmpty() || id.equals("nil"))
            return;
        // Rows of other accounts on the sending device are not this user's to change
        if (data.get("UserName") != null && !data.get("UserName").equalsIgnoreCase(userName))
            return;
        String k = keyColumn.toLowerCase().contains("guid") ? id.toUpperCase() : id.toLowerCase();
        LinkedHashMap<String, Row> rows = tableOf(userName, table);
        Row old = rows.get(k);
        Row row = new Row();
        row.data = data;
        row.device = device;
        if (old != null && table.equals("UserRewards")) {
            for (String column : new String[]{"STPoints", "STLevel"})
                if (number(old.data.get(column)) > number(data.get(column)))
                    data.put(column, old.data.get(column));
            if (length(old.data.get("BibleLicenses")) > length(data.get("BibleLicenses")))
                data.put("BibleLicenses", old.data.get("BibleLicenses"));
            if (!data.equals(values))
                row.device = "";
        } else if (old != null && millis(data.get("ModifiedOn")) < millis(old.data.get("ModifiedOn"))) {
            row = old;
        }
        row.seq = ++mSeq;
        rows.put(k, row);
    }

    // Reads the <NewDataSet><Table><DataRow><Column>value</Column>... document that DBSync sends
    static Map<String, List<Map<String, String>>> parseDataSet(String xml) {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        List<String> open = new ArrayList<>();
        Map<String, String> row = null;
        int i = 0;
        while ((i = xml.indexOf('<', i)) >= 0) {
            int end = xml.indexOf('>', i);
            String tag = xml.substring(i + 1, end);
            if (tag.startsWith("?") || tag.startsWith("!")) {
            } else if (tag.startsWith("/")) {
                open.remove(open.size() - 1);
            } else {
                boolean empty = tag.endsWith("/");
                tag = empty ? tag.substring(0, tag.length() - 1).trim() : tag.split("\\s")[0];
                if (open.size() == 2) {
                    row = new LinkedHashMap<>();
                    tables.computeIfAbsent(decode(open.get(1)), t -> new ArrayList<>()).add(row);
                } else if (open.size() == 3 && row != null) {
                    int close = empty ? end : xml.indexOf('<', end);
                    row.put(decode(tag), decode(xml.substring(end + 1, close)));
                }
                if (!empty)
                    open.add(tag);
            }
            i = end + 1;
        }
        return tables;
    }

    // ===== Sharing =====

    private Object[] share(Map<String, String> q) {
        String userName = q.get("un");
        if (userName == null || !mUsers.containsKey(lower(userName)))
            return notFound();
        String now = now();
        if ("shareverse".equalsIgnoreCase(q.get("action"))) {
            Row verse = findRow("MemoryVerses", q.get("verseguid"));
            return verse == null ? notFound() : text(copyVerse(verse, userName, null, now));
        }
        Row category = findRow("Categories", q.get("categoryguid"));
        if (category == null || !"sharecollection".equalsIgnoreCase(q.get("action")))
            return notFound();
        return text(copyCollection(category, userName, null, now));
    }

    // Copies a collection with its verses into the user's account (the copy's SourceCategoryGUID names the original); a bibleId other than 0 is given to the copied verses
    String copyCollection(Row category, String userName, String bibleId, String now) {
        String categoryGuid = newGuid();
        Map<String, String> copy = new LinkedHashMap<>(category.data);
        copy.put("CategoryGUID", categoryGuid);
        copy.put("UserName", userName);
        copy.put("ParentCategoryGuid", "");
        copy.put("SourceCategoryGUID", category.data.get("CategoryGUID"));
        copy.put("IsPublic", "0");
        stamp(copy, now);
        store(userName, "Categories", copy, "");
        store(userName, "UsersXCategories", row("UserXCategoryGUID", newGuid(), "UserName", userName, "CategoryGUID", categoryGuid,
                "DisplayIndex", "0", "CreatedOn", now, "ModifiedOn", now, "Deleted", "0"), "");
        Set<String> seen = new HashSet<>(); // a link that two accounts of one device uploaded is copied once
        for (LinkedHashMap<String, Row> links : tablesOfAllUsers("MemoryVersesXCategories"))
            for (Row link : new ArrayList<>(links.values())) {
                if (!category.data.get("CategoryGUID").equalsIgnoreCase(link.data.get("CategoryGUID")) || "1".equals(link.data.get("Deleted"))
                        || !seen.add(link.data.get("MemoryVerseXCategoryGUID").toUpperCase()))
                    continue;
                Row verse = findRow("MemoryVerses", link.data.get("MemoryVerseGUID"));
                // only the owner's verses: every user's Uncategorized has the same all-zero GUID
                if (verse == null || "1".equals(verse.data.get("Deleted")) || !String.valueOf(category.data.get("UserName")).equalsIgnoreCase(verse.data.get("UserName")))
                    continue;
                Map<String, String> newLink = new LinkedHashMap<>(link.data);
                newLink.put("MemoryVerseXCategoryGUID", newGuid());
                newLink.put("MemoryVerseGUID", copyVerse(verse, userName, bibleId, now));
                newLink.put("CategoryGUID", categoryGuid);
                stamp(newLink, now);
                store(userName, "MemoryVersesXCategories", newLink, "");
            }
        return categoryGuid;
    }

    private String copyVerse(Row verse, String userName, String bibleId, String now) {
        Map<String, String> copy = new LinkedHashMap<>(verse.data);
        String guid = newGuid();
        copy.put("MemoryVerseGUID", guid);
        copy.put("UserName", userName);
        copy.put("IsPublic", "0");
        if (number(bibleId) > 0)
            copy.put("BibleId", bibleId);
        stamp(copy, now);
        store(userName, "MemoryVerses", copy, "");
        return guid;
    }

    private static void stamp(Map<String, String> row, String now) {
        row.put("CreatedOn", now);
        row.put("ModifiedOn", now);
        row.put("Deleted", "0");
    }

    List<LinkedHashMap<String, Row>> tablesOfAllUsers(String table) {
        List<LinkedHashMap<String, Row>> list = new ArrayList<>();
        for (Map<String, LinkedHashMap<String, Row>> tables : mData.values())
            if (tables.containsKey(table))
                list.add(tables.get(table));
        return list;
    }

    Row findRow(String table, String guid) {
        for (LinkedHashMap<String, Row> rows : tablesOfAllUsers(table))
            if (guid != null && rows.containsKey(guid.toUpperCase()))
                return rows.get(guid.toUpperCase());
        return null;
    }

    // ===== Verse import =====

    // "John 3:16-18" gives the KJV text of those verses joined by spaces, or "Not Found-" and the reference
    String importVerses(String reference) {
        List<String> verses = verses(reference);
        return verses.isEmpty() ? "Not Found-" + reference : String.join(" ", verses);
    }

    List<String> verses(String reference) {
        List<String> verses = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(.+?)\\s+(\\d+)(?::(\\d+)(?:-(\\d+))?)?\\s*$").matcher(reference == null ? "" : reference);
        if (!m.matches())
            return verses;
        String book = m.group(1).equalsIgnoreCase("Psalms") ? "Psalm" : m.group(1);
        int from = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
        int to = m.group(4) != null ? Integer.parseInt(m.group(4)) : m.group(3) != null ? from : Integer.MAX_VALUE;
        for (String[] line : mKjv)
            if (line[0].equalsIgnoreCase(book) && line[1].equals(m.group(2)) && Integer.parseInt(line[2]) >= from && Integer.parseInt(line[2]) <= to)
                verses.add(line[3]);
        return verses;
    }

    // ===== Rankings =====

    // Each user who synced rewards: points and level from UserRewards, current verses from MemoryVerses
    private List<Map<String, String>> standings(boolean byVerses) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, LinkedHashMap<String, Row>>> user : mData.entrySet()) {
            Row rewards = user.getValue().getOrDefault("UserRewards", new LinkedHashMap<>()).get(user.getKey());
            if (rewards == null)
                continue;
            User account = mUsers.get(user.getKey());
            Map<String, String> row = new LinkedHashMap<>();
            row.put("Ranking", "0");
            row.put("UserName", account != null ? account.userName : rewards.data.get("UserName"));
            row.put("DisplayName", account != null ? account.nickName : rewards.data.get("UserName"));
            row.put("VersesCurrent", Integer.toString(versesCurrent(user.getValue().get("MemoryVerses"))));
            row.put("Points", Long.toString(number(rewards.data.get("STPoints"))));
            row.put("STLevel", Long.toString(number(rewards.data.get("STLevel"))));
            list.add(row);
        }
        String by = byVerses ? "VersesCurrent" : "Points";
        list.sort(Comparator.comparingLong((Map<String, String> r) -> -number(r.get(by))).thenComparing(r -> lower(r.get("DisplayName"))));
        for (int i = 0; i < list.size(); i++)
            list.get(i).put("Ranking", i > 0 && list.get(i).get(by).equals(list.get(i - 1).get(by)) ? list.get(i - 1).get("Ranking") : Integer.toString(i + 1));
        return list;
    }

    static int versesCurrent(LinkedHashMap<String, Row> verses) {
        int count = 0;
        long now = System.currentTimeMillis();
        if (verses != null)
            for (Row v : verses.values())
                if ("1".equals(v.data.get("Memorized")) && !"1".equals(v.data.get("Deleted")) && !"-1".equals(v.data.get("CurrentBucket"))
                        && !"1".equals(v.data.get("IsPublic")) && millis(v.data.get("NextReviewOn")) > now)
                    count += (int) (number(v.data.get("RefVerseEnd")) - number(v.data.get("RefVerseStart")) + 1);
        return count;
    }

    // The top ten, the user with two places either side, and the other accounts on the device
    private String rankings(Map<String, String> q) {
        List<Map<String, String>> all = standings("limitedverses".equalsIgnoreCase(q.get("mode")));
        List<String> others = List.of(lower(q.get("otherusernames")).split(","));
        int me = -1;
        for (int i = 0; i < all.size(); i++)
            if (lower(all.get(i).get("UserName")).equals(lower(q.get("username"))))
                me = i;
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < all.size(); i++)
            if (i < 10 || (me >= 0 && Math.abs(i - me) <= 2) || others.contains(lower(all.get(i).get("UserName"))))
                rows.add(all.get(i));
        return toXml("Rankings", rows);
    }

    private String userRank(String userName) {
        for (Map<String, String> row : standings(false))
            if (lower(row.get("UserName")).equals(lower(userName)))
                return row.get("Ranking");
        return "";
    }

    // ===== Helpers =====

    // Rows as <NewDataSet><Table><Column>value</Column>...</Table>...</NewDataSet>, the form the app's XMLParser reads.
    // Text is escaped twice because that parser decodes entities once more after the XML parser did.
    static String toXml(String table, List<Map<String, String>> rows) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><NewDataSet>");
        for (Map<String, String> row : rows) {
            out.append('<').append(table).append('>');
            for (Map.Entry<String, String> e : row.entrySet())
                out.append('<').append(e.getKey()).append('>').append(escape(escape(e.getValue() == null ? "" : e.getValue())))
                        .append("</").append(e.getKey()).append('>');
            out.append("</").append(table).append('>');
        }
        return out.append("</NewDataSet>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String decode(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)))));
        m.appendTail(out);
        return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static Map<String, String> row(String... keysAndValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            row.put(keysAndValues[i], keysAndValues[i + 1]);
        return row;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        return q;
    }

    static long millis(String date) {
        if (date == null || date.trim().isEmpty())
            return Long.MIN_VALUE;
        String d = date.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(d).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(d).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (RuntimeException e2) {
                return Long.MIN_VALUE;
            }
        }
    }

    static long number(String s) {
        try {
            return s == null ? 0 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int length(String s) {
        return s == null ? 0 : s.length();
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT);
    }

    static String newGuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static String key(String userName, String device) {
        return lower(userName) + "|" + device;
    }

    static Object[] text(String s) {
        return new Object[]{200, "text/plain; charset=utf-8", s};
    }

    static Object[] xml(String s) {
        return new Object[]{200, "text/xml; charset=utf-8", s};
    }

    static Object[] notFound() {
        return new Object[]{404, "text/plain", "Not Found"};
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
