/*
 * Builds the Android screens for two kinds of project records, personnel safety files ("people")
 * and internal acceptance requests ("acceptances"), plus the client coordination hub. list draws a
 * filter card and a record list whose filter values persist per activity in a weak map keyed by
 * origin, user, project and kind; tapping a card opens detail, which offers edit, upload, submit,
 * review or client submission depending on role, ownership and status. Every write goes through
 * ui.execute with a payload builder that first calls Scope.check, which refuses to send if the
 * account, service, project or revision changed since the dialog was built. Unsaved-change prompts
 * compare the inputs with their values when the dialog opened.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Personnel safety archive and internal acceptance request screens. */
final class SupplementaryRecordScreens {
    /**
     * Filter state per activity; the WeakHashMap drops an entry once its MainActivity is no longer
     * strongly reachable. Inner keys have the form origin|uid|projectId|kind and are capped at 200
     * by list.
     */
    static final WeakHashMap<MainActivity, Map<String, Filters>> filtersByActivity = new WeakHashMap<>();
    /**
     * Index-aligned with the discipline spinner labels in list: position 0 "all" is shown as
     * "全部专业", and a spinner position is turned back into a stored value by indexing this array.
     */
    static final String[] disciplines = {"all", "土建", "矿建", "机电", "通用"};
    /**
     * Index-aligned with statusLabels in list: position 0 "all" is labelled "全部状态" directly,
     * because recordState has no case for it; the others use recordState.
     */
    static final String[] states = {"all", "pending", "working", "internal_review", "client_ready", "client_review", "closed", "draft", "returned", "review", "archived", "confirmed", "approved"};
    final MainActivity activity;
    final ThreeModuleScreens ui;

    /**
     * Each instance gets its own ThreeModuleScreens helper; the static entry points build a new
     * instance for every screen they open.
     */
    SupplementaryRecordScreens(MainActivity activity) { this.activity = activity; this.ui = new ThreeModuleScreens(activity); }

    /**
     * Keeps the project documents whose "task" value equals any id in the record's "tasks" array,
     * in project document order; the break adds each document at most once. Example: tasks
     * ["t1","t2"] and documents for t2, t3, t1 yield the t2 document, then the t1 document.
     */
    JSONArray acceptanceDocuments(JSONObject record) {
        JSONArray out = new JSONArray();
        JSONArray tasks = ThreeModuleData.array(record, "tasks");
        JSONArray documents = ThreeModuleData.array(activity.project.optJSONObject("data"), "documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            if (document == null) continue;
            for (int t = 0; t < tasks.length(); t++) if (tasks.optString(t).equals(document.optString("task"))) {
                out.put(document);
                break;
            }
        }
        return out;
    }

    /**
     * Maps a status code to its display label; any code not listed, including an empty string,
     * falls to the default label.
     */
    static String recordState(String value) {
        switch (value) {
            case "pending": return "待执行／待办理";
            case "working": return "进行中";
            case "internal_review": return "待内部复核";
            case "closed": return "已闭环";
            case "client_ready": return "待提交甲方";
            case "client_review": return "甲方办理中";
            case "archived": return "已归档";
            case "draft": return "草稿";
            case "returned": return "已退回";
            case "review": return "待审核";
            case "confirmed": return "已确认";
            case "approved": return "已批准／登记";
            default: return "状态待核对";
        }
    }

    /**
     * Both entry points share list and differ only in the persons flag.
     */
    static void people(MainActivity activity) { new SupplementaryRecordScreens(activity).list(true); }
    static void acceptance(MainActivity activity) { new SupplementaryRecordScreens(activity).list(false); }

    /** Client coordination hub; the internal acceptance entry is shown only for non-client projects. */
    static void coordination(MainActivity activity) {
        activity.content.removeAllViews();
        activity.heading("甲方协同", "办理固定提交版本；独立验收申请与单项复检分别处理。");
        activity.cardButton("办理与反馈", "查看当前账号获授权的固定提交和甲方反馈", activity::showClientInbox);
        // The internal acceptance entry needs an open project that ThreeModuleData.client reports
        // as not a client project.
        if (activity.project != null && !ThreeModuleData.client(activity.project)) {
            activity.cardButton("内部验收申请", "分项、阶段、项目独立申请，内部复核不代替甲方验收", () -> acceptance(activity));
        }
        activity.button(activity.content, "返回项目", () -> MobileFullBusiness.showProjectBoard(activity));
    }

    /**
     * The same two conditions are checked again at send time in Scope.check, so a project that
     * turns read-only while a dialog is open is still refused.
     */
    boolean writable() { return ui.writable() && !activity.project.optBoolean("maintenance"); }
    /**
     * Adds a prompt label and a spinner to target. Math.max turns an indexOf result of -1, a
     * stored value not found in the array, into position 0, the "all" entry.
     */
    Spinner filterSpinner(LinearLayout target, String prompt, String[] labels, int selected) {
        target.addView(Ui.muted(activity, prompt));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(Math.max(0, selected));
        target.addView(spinner);
        return spinner;
    }
    /**
     * Resolves the record's "owner" id to a member name. With no members array or no match it
     * returns the raw id, which may be empty, so the filter can still match on it.
     */
    String ownerName(JSONObject record) {
        String id = record.optString("owner");
        JSONArray members = activity.project.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && id.equals(member.optString("id"))) return member.optString("name");
        }
        return id;
    }

    void list(boolean persons) {
        // When ui.start returns false, nothing else is drawn.
        if (!ui.start(persons ? "人员安全档案" : "内部验收申请", persons ? "先建档，再点开人员档案上传、预览或下载附件；不重复存入专业资料库。" : "独立验收申请关联已闭环事项；内部复核不代替甲方验收。")) return;
        // Personnel files need the safety role; without it the screen shows only a notice and a
        // back button.
        if (persons && !ui.role("safety")) { activity.text("未获安全档案权限。"); ui.back(() -> MobileFullBusiness.showProjectBoard(activity)); return; }
        // The create button needs a writable project plus the safety role for personnel files, or
        // the manager or executor role for acceptance requests.
        if (writable() && (persons ? ui.role("safety") : ui.role("manager", "executor"))) ui.button(activity.content, persons ? "新建人员档案" : "新建独立验收申请", () -> edit(persons, null), true);
        String projectId = activity.project.optString("id"), uid = ui.uid(), kind = persons ? "people" : "acceptances";
        // Combining server origin, user id, project id and record kind keeps saved filters apart
        // between accounts, servers, projects and the two tabs.
        String filterKey = activity.api.profile.optString("origin") + "|" + uid + "|" + projectId + "|" + kind;
        Map<String, Filters> byTab = filtersByActivity.get(activity);
        if (byTab == null) filtersByActivity.put(activity, byTab = new HashMap<>());
        // Once 200 keys exist and a new key arrives, the whole map for this activity is cleared,
        // which bounds its size but discards every other saved filter.
        if (byTab.size() >= 200 && !byTab.containsKey(filterKey)) byTab.clear();
        if (!byTab.containsKey(filterKey)) byTab.put(filterKey, new Filters());
        Filters filters = byTab.get(filterKey);
        LinearLayout filterCard = ui.card("筛选", "仅筛选当前账号获授权的记录；不改变导出范围。");
        filterCard.addView(Ui.muted(activity, "查找"));
        EditText query = Ui.input(activity, "名称、负责人或日期", false);
        query.setText(filters.query);
        filterCard.addView(query);
        Spinner discipline = filterSpinner(filterCard, "专业", new String[]{"全部专业", "土建", "矿建", "机电", "通用"}, Arrays.asList(disciplines).indexOf(filters.discipline));
        String[] statusLabels = new String[states.length];
        for (int i = 0; i < states.length; i++) statusLabels[i] = i == 0 ? "全部状态" : recordState(states[i]);
        Spinner status = filterSpinner(filterCard, "状态", statusLabels, Arrays.asList(states).indexOf(filters.status));
        TextView result = Ui.muted(activity, "");
        filterCard.addView(result);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(list);
        // A one-element array, so the lambdas can change it. It is set while the clear button
        // resets three widgets, so their listeners do not each redraw the list.
        boolean[] suppress = new boolean[]{false};
        Runnable render = () -> {
            // Skips rendering while suppressed, and also when the project was closed or switched,
            // or the signed-in user changed, after this screen was built. This stops late listener
            // calls from drawing another context's rows.
            if (suppress[0] || activity.project == null || !projectId.equals(activity.project.optString("id")) || !uid.equals(ui.uid())) return;
            // Writes the widget state back into the shared Filters object, so reopening the tab
            // restores query, discipline and status.
            filters.query = query.getText().toString();
            filters.discipline = disciplines[discipline.getSelectedItemPosition()];
            filters.status = states[status.getSelectedItemPosition()];
            list.removeAllViews();
            JSONArray records = ui.rows(kind);
            int shown = 0;
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null) continue;
                // Passes the three filter values plus the record's searchable fields to
                // SupplementaryRecordFilter; records it rejects are skipped and not counted in
                // shown.
                if (!SupplementaryRecordFilter.matches(filters.query, filters.discipline, filters.status, record.optString("title"), record.optString("name"), record.optString("date"), ownerName(record), record.optString("id"), record.optString("discipline"), record.optString("status"))) continue;
                shown++;
                LinearLayout card = Ui.card(activity);
                card.addView(Ui.h3(activity, record.optString("name")));
                // Personnel cards show discipline, creator and attachment count. Acceptance cards
                // show level, status label and creator, for example level "分项" with status
                // "closed" gives "分项 · 已闭环 · " followed by the creator name.
                card.addView(Ui.muted(activity, (persons ? record.optString("discipline") : record.optString("level") + " · " + recordState(record.optString("status"))) + " · " + record.optString("creatorName") + (persons ? " · 附件 " + ThreeModuleData.array(record, "files").length() + " 份 · 点击查看" : "")));
                // Taps are ignored while activity.busy is set; detail looks the record up again by
                // id and does not use this object.
                card.setOnClickListener(v -> { if (!activity.busy) detail(persons, record.optString("id")); });
                RecordDeletion.add(activity, card, persons ? "person" : "acceptance", record);
                list.addView(card);
            }
            result.setText("显示 " + shown + " 条记录");
            if (shown == 0) list.addView(Ui.body(activity, "没有符合当前筛选的获授权记录。"));
        };
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Redraws on every keystroke.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { render.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        discipline.setOnItemSelectedListener(selected); status.setOnItemSelectedListener(selected);
        // Resets all three inputs under suppress, then redraws once with the cleared values.
        ui.button(filterCard, "清空筛选", () -> { suppress[0] = true; query.setText(""); discipline.setSelection(0); status.setSelection(0); suppress[0] = false; render.run(); }, false);
        // First render, using the restored filters.
        render.run();
        ui.button(activity.content, "恢复已删除记录", () -> RecordDeletion.showDeleted(activity), false);
        // Exports the whole authorized project, independent of the list filters.
        if (ui.internal()) ui.button(activity.content, "导出授权记录及文件", () -> new AlertDialog.Builder(activity).setTitle("导出授权项目范围").setMessage("导出整个授权项目的记录及文件，不按列表筛选。单条导出请进入详情。").setPositiveButton("继续选择保存位置", (d, i) -> ui.export("project", "", "zip", null)).setNegativeButton("取消", null).show(), false);
        // Personnel files return to the project board, acceptance requests to the coordination
        // hub.
        ui.back(() -> { if (persons) MobileFullBusiness.showProjectBoard(activity); else coordination(activity); });
    }

    void detail(boolean persons, String id) {
        // Looks the record up by id among the currently visible rows. When it is missing, the list
        // is redrawn and a notice is shown.
        JSONObject record = ui.find(persons ? "people" : "acceptances", id);
        if (record == null) { list(persons); activity.message("记录不在当前可见范围，请刷新核对。"); return; }
        if (!ui.start(record.optString("name"), persons ? "人员安全档案 · 正文、原件和历史" : "独立验收申请 · 内部复核不代替甲方验收")) return;
        if (persons && !ui.role("safety")) { activity.text("未获安全档案权限。"); return; }
        LinearLayout card = ui.card(persons ? "人员档案" : "申请内容", record.optString("creatorName"));
        ui.pair(card, persons ? "专业" : "层级", record.optString(persons ? "discipline" : "level"));
        if (persons) ui.fields(card, record.optJSONObject("fields")); else {
            ui.pair(card, "状态", recordState(record.optString("status")));
            ui.pair(card, "验收范围和依据", record.optString("description"));
            JSONArray linked = ThreeModuleData.array(record, "tasks");
            // Each linked task id that is not visible to this account shows as a "当前不可见" row;
            // visible tasks become buttons that open the task.
            for (int i = 0; i < linked.length(); i++) { JSONObject task = ui.find("tasks", linked.optString(i)); if (task == null) ui.pair(card, "关联事项", "当前不可见"); else ui.button(card, task.optString("title"), () -> activity.showTask(task), false); }
        }
        if (persons && writable() && ui.role("safety")) ui.button(activity.content, "上传档案附件", () -> activity.pickAttachment("person", id), true);
        ui.files(record, persons ? "档案附件 · 点选预览或下载" : "原件");
        ui.history(record);
        RecordDeletion.add(activity, activity.content, persons ? "person" : "acceptance", record);
        // Ownership comes from BusinessAccountPolicy using the creator, the custodian and the
        // current user.
        boolean owns = BusinessAccountPolicy.owns(record.optString("creator"), record.optString("custodianId"), ui.uid());
        // Acceptance requests can be changed only in draft or returned status.
        boolean editable = Arrays.asList("draft", "returned").contains(record.optString("status"));
        // Personnel files can be edited by any safety-role user in any status. Acceptance requests
        // need ownership, the manager or executor role and an editable status.
        if (writable() && (persons ? ui.role("safety") : owns && ui.role("manager", "executor") && editable)) {
            ui.button(activity.content, persons ? "补充档案" : "补充验收说明", () -> edit(persons, record), false);
            if (!persons) ui.button(activity.content, "上传验收文件", () -> activity.pickAttachment("acceptance", id), false);
            if (!persons) ui.button(activity.content, "提交内部复核", () -> submit(record), false);
        }
        // Review needs the manager or reviewer role, status internal_review, and a user who
        // neither owns nor created the request, which keeps applicant and reviewer apart.
        if (!persons && writable() && ui.role("manager", "reviewer") && !owns && !record.optString("creator").equals(ui.uid()) && "internal_review".equals(record.optString("status"))) ui.button(activity.content, "复核验收申请", () -> review(record), false);
        // Client submission needs the manager or reviewer role and status client_ready, with no
        // ownership condition.
        if (!persons && writable() && ui.role("manager", "reviewer") && "client_ready".equals(record.optString("status"))) ui.button(activity.content, "提交甲方验收", () -> client(record), false);
        ui.button(activity.content, "导出本记录", () -> exportRecord(persons, record), false);
        ui.back(() -> list(persons));
    }

    void exportRecord(boolean persons, JSONObject record) {
        // keys and labels are parallel lists; the dialog's item index i picks keys.get(i).
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("zip", "csv", "json"));
        ArrayList<String> labels = new ArrayList<>(Arrays.asList("ZIP · 本记录与原件", "CSV · 本记录清单（不含原件）", "JSON · 本记录与原件实物"));
        // Word and print formats are offered only when the record carries a "fields" object.
        if (record.optJSONObject("fields") != null) {
            keys.add("docx"); labels.add("Word · 本记录结构化内容");
            keys.add("print"); labels.add("打印 HTML · 需浏览器打印／另存 PDF");
        }
        new AlertDialog.Builder(activity).setTitle("导出本记录（不含其他记录）").setItems(labels.toArray(new String[0]), (d, i) -> ui.export(persons ? "person" : "acceptance", record.optString("id"), keys.get(i), null)).setNegativeButton("取消", null).show();
    }

    /**
     * Adds a label above an input prefilled with value. Multi-line inputs get a text multi-line
     * input type and at least three lines.
     */
    EditText field(Ui.Dlg dialog, String label, String value, boolean multi) {
        dialog.add(Ui.muted(activity, label)); EditText edit = Ui.input(activity, label, false); edit.setText(value);
        if (multi) { edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); edit.setMinLines(3); }
        dialog.add(edit); return edit;
    }

    void edit(boolean persons, JSONObject existing) {
        if (!writable()) { activity.message("当前项目不可写。"); return; }
        // A null existing means create, and then id stays empty. Saves send the existing id
        // instead of name and level.
        boolean create = existing == null; Scope scope = new Scope(); String id = create ? "" : existing.optString("id");
        Ui.Dlg dialog = new Ui.Dlg(activity, persons ? create ? "人员安全档案" : "补充档案" : create ? "独立验收申请" : "补充验收说明");
        EditText name = field(dialog, persons ? "人员姓名" : "名称", create ? "" : existing.optString("name"), false);
        // Name and level are fixed after creation; only fields or description can be changed
        // later.
        name.setEnabled(create);
        Spinner level = ui.select(dialog, persons ? "专业" : "层级", persons ? Arrays.asList("土建", "矿建", "机电", "通用") : Arrays.asList("分项", "阶段", "项目"), create ? 0 : (persons ? Arrays.asList("土建", "矿建", "机电", "通用") : Arrays.asList("分项", "阶段", "项目")).indexOf(existing.optString(persons ? "discipline" : "level")));
        level.setEnabled(create);
        LinkedHashMap<String, EditText> fields = new LinkedHashMap<>(); ArrayList<JSONObject> closed = new ArrayList<>(); boolean[] selected;
        // Personnel dialogs get one multi-line input per key of the stored fields object, or a
        // single "内容说明" input when there are none. selected stays empty because personnel files
        // link no tasks.
        if (persons) { JSONObject source = create ? new JSONObject() : existing.optJSONObject("fields"); if (source == null) source = new JSONObject(); List<String> keys = ui.keys(source); if (keys.isEmpty()) keys.add("内容说明"); for (String key : keys) fields.put(key, field(dialog, key.equals("内容说明") ? "工种、培训、体检及证书说明" : key, source.optString(key), true)); selected = new boolean[0]; }
        else {
            fields.put("description", field(dialog, create ? "范围、依据及验收要求" : "验收范围和补充说明", create ? "" : existing.optString("description"), true));
            // Only tasks with status "closed" can be linked; selected is index-aligned with this
            // closed list.
            JSONArray tasks = ui.rows("tasks"); for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.optJSONObject(i); if (task != null && "closed".equals(task.optString("status"))) closed.add(task); }
            selected = new boolean[closed.size()];
            // The picker edits a clone of selected. Only the confirm button copies the choices
            // back and updates the count, so cancel leaves the selection unchanged.
            if (create) { TextView summary = Ui.body(activity, "关联已闭环事项：0 条"); dialog.add(summary); Button choose = Ui.button(activity, "关联已闭环事项（可多选）", "secondary"); dialog.add(choose); choose.setOnClickListener(view -> { String[] labels = new String[closed.size()]; for (int i = 0; i < closed.size(); i++) labels[i] = closed.get(i).optString("title"); boolean[] working = selected.clone(); new AlertDialog.Builder(activity).setTitle("关联已闭环事项").setMultiChoiceItems(labels, working, (d, index, value) -> working[index] = value).setPositiveButton("确认", (d, which) -> { int count = 0; for (int i = 0; i < selected.length; i++) { selected[i] = working[i]; if (selected[i]) count++; } summary.setText("关联已闭环事项：" + count + " 条"); }).setNegativeButton("取消", null).show(); }); }
        }
        // Picks the server action from the kind and the create or save mode.
        String key = persons ? create ? "person.create" : "person.save" : create ? "acceptance.create" : "acceptance.save";
        dialog.text(persons ? "先保存档案，再点开人员记录，使用“上传档案附件”；仍按主机权限与状态核验。" : "只关联当前获授权的已闭环事项；内部复核不代替甲方验收。").cancel("取消").confirm("保存／确认", () -> ui.execute(key, () -> {
            // Runs before any payload is built, so nothing is sent once the context has changed.
            scope.check();
            if (persons) {
                JSONObject values = new JSONObject(); for (Map.Entry<String, EditText> e : fields.entrySet()) values.put(e.getKey(), e.getValue().getText().toString());
                // Create sends name, selected discipline and fields; save sends only id and
                // fields.
                JSONObject payload = create ? new JSONObject().put("name", name.getText().toString()).put("discipline", level.getSelectedItem().toString()) : new JSONObject().put("id", id); return payload.put("fields", values);
            }
            String description = fields.get("description").getText().toString(); JSONObject payload;
            // Creation requires between 1 and 100 linked tasks. With none ticked the count is 0,
            // so the exception is thrown and no payload is returned.
            if (!create) payload = new JSONObject().put("id", id); else { JSONArray tasks = new JSONArray(); for (int i = 0; i < selected.length; i++) if (selected[i]) tasks.put(closed.get(i).getString("id")); if (tasks.length() < 1 || tasks.length() > 100) throw new Exception("请关联1至100条已闭环事项。"); payload = new JSONObject().put("name", name.getText().toString()).put("level", level.getSelectedItem().toString()).put("tasks", tasks); }
            return payload.put("description", description);
        }, () -> list(persons), dialog, dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        // Snapshot taken before showing, so closing asks for confirmation only after real edits.
        String initial = inputSnapshot(name, level, fields, selected);
        dialog.show(); ui.protectClose(dialog, () -> !initial.equals(inputSnapshot(name, level, fields, selected)));
    }
    static boolean anySelected(boolean[] value) { for (boolean item : value) if (item) return true; return false; }
    /**
     * Serializes all inputs with length prefixes, so text containing separators cannot make two
     * different states equal. Example: name "ab" with level position 1 gives "2:ab|1", then
     * "|keyLen:key:textLen:text" for each field, then one 0 or 1 per task flag.
     */
    static String inputSnapshot(EditText name, Spinner level, Map<String, EditText> fields, boolean[] flags) {
        StringBuilder out = new StringBuilder();
        String value = name.getText().toString();
        out.append(value.length()).append(":").append(value).append("|").append(level.getSelectedItemPosition());
        for (Map.Entry<String, EditText> entry : fields.entrySet()) {
            String text = entry.getValue().getText().toString();
            out.append("|").append(entry.getKey().length()).append(":").append(entry.getKey())
                    .append(":").append(text.length()).append(":").append(text);
        }
        for (boolean flag : flags) out.append(flag ? "1" : "0");
        return out.toString();
    }

    void submit(JSONObject record) {
        Scope scope = new Scope();
        // Sends only the record id after confirmation; the list is redrawn on success.
        ui.confirm("提交内部复核", "申请：" + record.optString("name") + "。提交后不能直接修改，内部复核不代替甲方验收。", "acceptance.submit", () -> { scope.check(); return new JSONObject().put("id", record.getString("id")); }, () -> list(false));
    }

    void review(JSONObject record) {
        Scope scope = new Scope(); Ui.Dlg dialog = new Ui.Dlg(activity, "复核验收申请"); dialog.text("申请：" + record.optString("name") + "；必须由非申请人的内部复核人员办理。");
        Spinner pass = ui.select(dialog, "复核结果", Arrays.asList("通过", "退回"), 0);
        EditText note = field(dialog, "复核意见（必填）", "", true);
        // A note that is blank after trimming is refused. pass is true only for position 0, "通过";
        // the untrimmed note text is sent.
        dialog.cancel("取消").confirm("确认复核", () -> ui.execute("acceptance.review", () -> { scope.check(); if (note.getText().toString().trim().isEmpty()) throw new Exception("请填写复核意见。"); return new JSONObject().put("id", record.getString("id")).put("pass", pass.getSelectedItemPosition() == 0).put("note", note.getText().toString()); }, () -> list(false), dialog, dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        // Closing asks for confirmation once a note has been typed or the result was changed from
        // "通过".
        dialog.show(); ui.protectClose(dialog, () -> !note.getText().toString().isEmpty() || pass.getSelectedItemPosition() != 0);
    }

    void client(JSONObject record) {
        // Chains three pickers, each callback opening the next: attachments, then linked tasks,
        // then the documents tied to those tasks. The final choices go to clientWithRelease.
        activity.chooseReleasedItems("明确提交的附件（可不选）", ThreeModuleData.array(record, "files"), false, files -> activity.chooseReleasedItems("明确提交的关联步骤（可不选）", ThreeModuleData.array(record, "tasks"), false, tasks -> activity.chooseReleasedItems("明确提交的文档（可不选）", acceptanceDocuments(record), true, documents -> clientWithRelease(record, files, tasks, documents))));
    }

    void clientWithRelease(JSONObject record, JSONArray files, JSONArray tasks, JSONArray documents) {
        Scope scope = new Scope();
        // handlers holds members with client_accept, and labels is index-aligned with it for the
        // handler spinner. viewers holds members with any of the three client roles, so every
        // handler is also listed as a viewer.
        ArrayList<JSONObject> handlers = new ArrayList<>(), viewers = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        JSONArray members = ThreeModuleData.array(activity.project, "members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            List<String> roles = ui.values(member.optJSONArray("roles"));
            if (roles.contains("client_accept")) {
                handlers.add(member);
                labels.add(member.optString("name") + " · " + member.optString("unit"));
            }
            if (roles.contains("client_view") || roles.contains("client_review") || roles.contains("client_accept")) viewers.add(member);
        }
        // Without any member holding client_accept, the dialog is not opened.
        if (handlers.isEmpty()) { activity.message("没有获授权的甲方验收办理人，请先由业务管理员配置原角色。"); return; }
        Ui.Dlg dialog = new Ui.Dlg(activity, "提交甲方验收");
        dialog.text("申请：" + record.optString("name") + "。将固定当前版本，办理人与查看人须明确选择。");
        Spinner handler = ui.select(dialog, "甲方验收办理人", labels, 0);
        boolean[] viewerSelected = new boolean[viewers.size()];
        TextView viewerSummary = Ui.body(activity, "获授权查看人：0 人");
        dialog.add(viewerSummary);
        Button chooseViewers = Ui.button(activity, "选择获授权查看人（可多选）", "secondary");
        dialog.add(chooseViewers);
        // Same clone-then-confirm pattern as the task picker in edit; cancel keeps the earlier
        // choice.
        chooseViewers.setOnClickListener(view -> {
            String[] names = new String[viewers.size()];
            for (int i = 0; i < viewers.size(); i++) names[i] = viewers.get(i).optString("name");
            boolean[] working = viewerSelected.clone();
            new AlertDialog.Builder(activity).setTitle("获授权查看人")
                    .setMultiChoiceItems(names, working, (d, which, isChecked) -> working[which] = isChecked)
                    .setPositiveButton("确认", (d, which) -> {
                        int count = 0;
                        for (int i = 0; i < viewerSelected.length; i++) {
                            viewerSelected[i] = working[i];
                            if (viewerSelected[i]) count++;
                        }
                        viewerSummary.setText("获授权查看人：" + count + " 人");
                    }).setNegativeButton("取消", null).show();
        });
        EditText note = field(dialog, "提交说明（必填）", "", true);
        // The handler id is read from handlers at the spinner position. Viewers are sent as ids in
        // member order, and the files, tasks and documents from the pickers are passed through
        // unchanged.
        dialog.cancel("取消").confirm("确认提交甲方验收", () -> ui.execute("client.submit", () -> { scope.check(); if (note.getText().toString().trim().isEmpty()) throw new Exception("请填写提交说明。"); JSONArray selectedViewers = new JSONArray(); for (int i = 0; i < viewerSelected.length; i++) if (viewerSelected[i]) selectedViewers.put(viewers.get(i).getString("id")); return new JSONObject().put("type", "acceptance").put("source", record.getString("id")).put("handler", handlers.get(handler.getSelectedItemPosition()).getString("id")).put("viewers", selectedViewers).put("files", files).put("relatedTasks", tasks).put("documents", documents).put("note", note.getText().toString()); }, () -> list(false), dialog, dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        // Closing asks for confirmation if a note was typed, the handler changed from the first,
        // or any viewer is ticked.
        dialog.show(); ui.protectClose(dialog, () -> !note.getText().toString().isEmpty() || handler.getSelectedItemPosition() != 0 || anySelected(viewerSelected));
    }

    /**
     * Mutable holder shared between the widgets and the stored map; the "all" defaults match
     * position 0 of both arrays.
     */
    static final class Filters {
        String query = "";
        String discipline = "all";
        String status = "all";
    }

    /** Captures account, service, project and revision when a dialog opens; check() refuses to send if any changed. */
    final class Scope {
        /**
         * These values are captured when the Scope is constructed, which happens as each dialog is
         * being built.
         */
        final String origin = activity.api.profile.optString("origin"), pin = activity.api.profile.optString("certificateSha256"), user = activity.signedInUser.optString("id"), project = activity.project.optString("id");
        final int revision = activity.project.optInt("revision");
        void check() throws Exception {
            // Any null context, or any difference in origin, certificate fingerprint, user,
            // project id or revision, stops the send with a request to reopen the record.
            if (activity.api.profile == null || activity.signedInUser == null || activity.project == null || !origin.equals(activity.api.profile.optString("origin")) || !pin.equals(activity.api.profile.optString("certificateSha256")) || !user.equals(activity.signedInUser.optString("id")) || !project.equals(activity.project.optString("id")) || revision != activity.project.optInt("revision")) throw new Exception("原账号、服务、项目或页面版本已变化，尚未发送。请重新打开记录。");
            // Repeats the writable test from writable(), so a project that entered maintenance
            // after the dialog opened is still refused.
            if (!ui.writable() || activity.project.optBoolean("maintenance")) throw new Exception("当前项目不可写，尚未发送。");
        }
    }
}
