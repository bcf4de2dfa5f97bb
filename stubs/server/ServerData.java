/*
 * STAND-IN for the company server's database (part of the stand-in server in this package).
 * Loads the small data set in stubs/server-data/*.json once per server start and keeps in memory
 * what the server hands out (tokens) and receives (registrations, uploads); received files go to
 * a temp directory.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ServerData {

    /** Upload section → the app's local table that its _id belongs to. */
    static final Map<String, String> SECTIONS = new LinkedHashMap<>();

    static {
        String[] same = {"otheritem", "spe_main", "spe_main_add", "last_check_record",
                "part_change_detail_table", "check_related_record_table", "check_table_add",
                "pingheng_electricity", "pcb_version", "jingdao_structure", "unqualified_reason",
                "discovery_content"};
        for (String s : same) {
            SECTIONS.put(s, s);
        }
        SECTIONS.put("check_table", "check_table_01");
    }

    /** Per-plan tables and the row field holding the elevator number. */
    static final Map<String, String> PLAN_TABLES = new LinkedHashMap<>();

    static {
        PLAN_TABLES.put("desME", "mfg_no");
        PLAN_TABLES.put("spe", "mfg_no");
        PLAN_TABLES.put("bad_item", "mfg_no");
        PLAN_TABLES.put("change_part", "mfg_no");
        PLAN_TABLES.put("pcb", "mfg");
    }

    static final String[] EMPTY_TABLES = {"spec", "eshgz", "hgz", "tcd", "tcdhis", "spec1"};

    static final class Token {
        final String empl;
        final String device;
        final String key;
        final long expires;

        Token(String empl, String device, String key, long expires) {
            this.empl = empl;
            this.device = device;
            this.key = key;
            this.expires = expires;
        }
    }

    final Path dataDir;
    final JSONObject config;
    final Map<String, JSONObject> employees = new LinkedHashMap<>();
    final JSONArray plans;
    final Map<String, JSONArray> tables = new HashMap<>();
    final JSONArray itemMaster;
    final JSONArray itemLimit;
    String versionName;
    byte[] apk;

    final Map<String, Token> tokens = new HashMap<>();
    final List<JSONObject> uploads = new ArrayList<>();
    final Path receivedDir;
    private final SecureRandom random = new SecureRandom();

    ServerData(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        config = JSON.parseObject(read("server.json"));
        for (Object o : JSON.parseArray(read("employees.json"))) {
            JSONObject e = (JSONObject) o;
            employees.put(e.getString("empl"), e);
        }
        plans = JSON.parseArray(read("plan.json"));
        for (String t : PLAN_TABLES.keySet()) {
            tables.put(t, JSON.parseArray(read(t + ".json")));
        }
        tables.put("excel", JSON.parseArray(read("excel.json")));
        tables.put("machine_type", JSON.parseArray(read("machine_type.json")));
        tables.put("duty_depart", JSON.parseArray(read("duty_depart.json")));
        itemMaster = JSON.parseArray(read("item_master.json"));
        itemLimit = JSON.parseArray(read("item_limit.json"));
        versionName = config.getString("versionName");
        apk = Files.readAllBytes(dataDir.resolve(config.getString("apk")));
        receivedDir = Files.createTempDirectory("standin-received");
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    String iv() {
        return config.getString("aesIv");
    }

    String desKey() {
        return config.getString("desKey");
    }

    String wrapSecret() {
        return config.getString("wrapSecret");
    }

    long tokenMillis() {
        return config.getLongValue("tokenMinutes") * 60_000L;
    }

    String randomText(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    List<JSONObject> plansOf(String empl) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : plans) {
            JSONObject p = (JSONObject) o;
            if (empl.equals(p.getString("empl"))) {
                list.add(p);
            }
        }
        return list;
    }

    JSONObject planOf(String empl, String mfg, String preDate, String kind) {
        for (JSONObject p : plansOf(empl)) {
            if (p.getString("mfg_no").equals(mfg) && p.getString("pre_check_date").equals(preDate)
                    && p.getString("kind").equals(kind)) {
                return p;
            }
        }
        return null;
    }

    /** The rows of a DownApi field for this employee, or null for an unknown field. */
    JSONArray rowsFor(String empl, String field, String base) {
        JSONObject employee = employees.get(empl);
        JSONArray rows = new JSONArray();
        if ("mob".equals(field)) {
            JSONObject mob = new JSONObject();
            mob.put("imei", employee.getString("device_id"));
            mob.put("imei2", "");
            mob.put("employee_no", empl);
            mob.put("version", versionName);
            mob.put("cnt", "0");
            mob.put("auth", employee.getString("auth"));
            mob.put("sdate", employee.getString("sdate"));
            rows.add(mob);
            return rows;
        }
        if ("plan".equals(field)) {
            for (JSONObject p : plansOf(empl)) {
                JSONObject row = (JSONObject) p.clone();
                row.remove("empl");
                rows.add(row);
            }
            return rows;
        }
        if (PLAN_TABLES.containsKey(field)) {
            Set<String> mfgs = new HashSet<>();
            for (JSONObject p : plansOf(empl)) {
                mfgs.add(p.getString("mfg_no"));
            }
            String mfgField = PLAN_TABLES.get(field);
            for (Object o : tables.get(field)) {
                JSONObject row = (JSONObject) o;
                if (mfgs.contains(row.getString(mfgField))) {
                    rows.add(row);
                }
            }
            return rows;
        }
        if ("excel".equals(field)) {
            for (Object o : tables.get("excel")) {
                JSONObject e = (JSONObject) o;
                JSONObject row = new JSONObject();
                row.put("name", e.getString("name"));
                row.put("short_name", e.getString("short_name"));
                row.put("url", base + "files/excel/" + e.getString("file"));
                rows.add(row);
            }
            return rows;
        }
        if ("machine_type".equals(field) || "duty_depart".equals(field)) {
            rows.addAll(tables.get(field));
            return rows;
        }
        for (String t : EMPTY_TABLES) {
            if (t.equals(field)) {
                return rows;
            }
        }
        return null;
    }

    /**
     * mfg_item rows of one elevator: item master rows of its el_type, minus machine-type items
     * of other machine types, minus items its plan type does not check ("N"); the plan type picks
     * the check flag and the duty department; per-elevator limits replace the master's.
     */
    JSONArray itemsFor(JSONObject plan, String qcPlan, String elType, String machineType) {
        Set<String> typed = new HashSet<>();
        Set<String> ofType = new HashSet<>();
        for (Object o : tables.get("machine_type")) {
            JSONObject t = (JSONObject) o;
            typed.add(t.getString("item_code"));
            if (t.getString("machine_type").equals(machineType)) {
                ofType.add(t.getString("item_code"));
            }
        }
        boolean mt = "2".equals(qcPlan);
        String mfg = plan.getString("mfg_no");
        JSONArray rows = new JSONArray();
        for (Object o : itemMaster) {
            JSONObject m = (JSONObject) o;
            String code = m.getString("item_code");
            if (!m.getString("el_type").equals(elType)) continue;
            if (typed.contains(code) && !ofType.contains(code)) continue;
            String checked = mt ? m.getString("mt_check") : m.getString("gs_check");
            if ("N".equals(checked)) continue;
            JSONObject row = new JSONObject(new LinkedHashMap<>());
            row.put("mfg_no", mfg);
            row.put("kind", plan.getString("kind"));
            row.put("pre_date", plan.getString("pre_check_date"));
            row.put("position", m.getString("position"));
            row.put("checked", checked);
            row.put("limit_lower", m.getString("limit_lower"));
            row.put("limit_upper", m.getString("limit_upper"));
            row.put("regular", m.getString("regular"));
            for (Object l : itemLimit) {
                JSONObject limit = (JSONObject) l;
                if (limit.getString("mfg_no").equals(mfg) && limit.getString("item_code").equals(code)) {
                    row.put("limit_lower", limit.getString("limit_lower"));
                    row.put("limit_upper", limit.getString("limit_upper"));
                }
            }
            row.put("main_item", m.getString("main_item"));
            row.put("rank_code", m.getString("rank_code"));
            row.put("rank_seq", m.getString("rank_seq"));
            row.put("item_code", code);
            row.put("subitem", m.getString("subitem"));
            row.put("para", m.getString("para"));
            row.put("rank_depart", mt ? m.getString("rank_depart_mt") : m.getString("rank_depart_gs"));
            row.put("rank_level", m.getString("rank_level"));
            row.put("remark", m.getString("remark"));
            row.put("order_main", m.getString("order_main"));
            row.put("order_sub", m.getString("order_sub"));
            row.put("el_type", elType);
            row.put("need_photo1", m.getString("need_photo1"));
            row.put("need_photo2", m.getString("need_photo2"));
            rows.add(row);
        }
        return rows;
    }

    byte[] sheet(String file) throws IOException {
        for (Object o : tables.get("excel")) {
            if (file.equals(((JSONObject) o).getString("file"))) {
                return Files.readAllBytes(dataDir.resolve("sheets").resolve(file));
            }
        }
        return null;
    }
}
