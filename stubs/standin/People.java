// Stands in for the business host's people safety records: person.create and person.save.
package standin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class People {
    static final List<String> DISCIPLINES = List.of("土建", "矿建", "机电", "通用");

    private People() {}

    static void register() {
        Areas.command("person.create", People::create);
        Areas.command("person.save", People::save);
    }

    static void safety(Call call) throws HostError {
        Library.writer(call);
        call.need("safety");
    }

    // {name, discipline, fields}: a new record in the safety archive.
    static Object create(Call call) throws Exception {
        safety(call);
        String name = call.payload.optString("name").trim(), discipline = call.payload.optString("discipline");
        if (name.isEmpty()) throw new HostError(400, "请填写人员姓名。");
        if (!DISCIPLINES.contains(discipline)) throw new HostError(400, "专业无效");
        String now = Call.now();
        JSONObject person = new JSONObject().put("id", Call.newId()).put("name", name).put("discipline", discipline)
            .put("fields", Library.fields(call.payload)).put("files", new JSONArray()).put("status", "archived")
            .put("creator", call.uid()).put("creatorName", call.account.optString("name")).put("custodianId", "")
            .put("created", now).put("date", now.substring(0, 10));
        call.history(person, "建立档案", "");
        call.rows("people").put(person);
        return person.getString("id");
    }

    // {id, fields}: the record's fields as supplemented; name and discipline stay.
    static Object save(Call call) throws Exception {
        safety(call);
        JSONObject person = call.find("people", call.payload.optString("id"));
        person.put("fields", Library.fields(call.payload));
        call.history(person, "补充档案", "");
        return person.getString("id");
    }
}
