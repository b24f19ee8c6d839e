// Stands in for one request inside the business host: who asks, about which project, with what.
package standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Call {
    static final SecureRandom RANDOM = new SecureRandom();

    public final BusinessHost host;
    /** The signed-in account as the host keeps it (id, username, name, unit, admin, ...). */
    public final JSONObject account;
    /** The command's payload; for other routes the JSON body ({} when there is none). */
    public JSONObject payload = new JSONObject();
    /** The raw request body. */
    public byte[] body = new byte[0];
    /** Decoded query parameters. */
    public Map<String, String> query = new HashMap<>();
    /** The matched route's groups (group 1 first). */
    public List<String> path = new ArrayList<>();
    /** Under /api/projects/{id}: a working copy of the project that commands change; null elsewhere. */
    public JSONObject project;
    /** The account's roles in that project. */
    public List<String> roles = new ArrayList<>();
    /** An admin reading a project he is no member of. */
    public boolean adminReadOnly;

    Call(BusinessHost host, JSONObject account) {
        this.host = host;
        this.account = account;
    }

    public String uid() { return account.optString("id"); }

    public boolean role(String... names) {
        for (String name : names) if (roles.contains(name)) return true;
        return false;
    }

    /** 403 unless the account holds one of the roles. */
    public void need(String... names) throws HostError {
        if (!role(names)) throw new HostError(403, "没有此操作权限");
    }

    public boolean client() {
        for (String role : roles) if (role.startsWith("client_")) return true;
        return false;
    }

    public JSONObject data() throws Exception {
        if (project.optJSONObject("data") == null) project.put("data", new JSONObject());
        return project.getJSONObject("data");
    }

    /** data[key], added when missing. */
    public JSONArray rows(String key) throws Exception {
        if (data().optJSONArray(key) == null) data().put(key, new JSONArray());
        return data().getJSONArray(key);
    }

    /** The record with this id in data[key]; 404 when there is none. */
    public JSONObject find(String key, String id) throws Exception {
        JSONArray rows = rows(key);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString("id").equals(id)) return row;
        }
        throw new HostError(404, "记录不存在");
    }

    /** Appends {at, name, by, action, note} to record.history. */
    public JSONObject history(JSONObject record, String action, String note) throws Exception {
        if (record.optJSONArray("history") == null) record.put("history", new JSONArray());
        JSONObject row = new JSONObject().put("at", now()).put("name", account.optString("name"))
            .put("by", uid()).put("action", action).put("note", note);
        record.getJSONArray("history").put(row);
        return row;
    }

    /** For routes that write: checks the revision, stores the working copy, answers {ok, revision}. */
    public JSONObject commit(int revision) throws Exception {
        return host.commit(this, revision);
    }

    public static String newId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return BusinessHost.hex(bytes);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
