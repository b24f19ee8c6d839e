/*
 * Drives the construction-diary screens: role checks read from activity.project, a catalog read
 * from /api/diary-catalog and counted into three disciplines, a paged and searchable list for one
 * discipline, a detail page for the live record or one of its versions or a snapshot, and an edit
 * form that sends create or save commands. Reads run through activity.run and hand their results
 * back with runOnUiThread, where they are applied only if catalogReadGeneration and the
 * CatalogReadScope captured before the request still match. A late result from an older read,
 * another project or a changed session is therefore dropped. catalogRows and catalogOrigin hold
 * the last accepted catalog, and checked keeps row selections across redraws. Writes post the
 * project's revision, an action name and a payload to the project's command endpoint.
 */
package com.pritavo.employee.v2;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-screen state for one MainActivity; every view built here replaces activity.content, and
 * several methods swap activity.project for a freshly read copy.
 */
final class DiaryScreen {
    final MainActivity activity;
    /**
     * Scope captured by the list() call whose rows were last accepted; openCatalogDiary checks it
     * against the current session before opening a catalog row.
     */
    CatalogReadScope catalogOrigin;
    /**
     * Last accepted catalog rows, null until the first list() result is applied; the detail page's
     * back button uses that null to choose between list() and listCategory().
     */
    JSONArray catalogRows;
    /**
     * Keys of ticked rows in "projectId/id" form; because renderRows reads this set while
     * rebuilding each checkbox, selections survive paging and searching.
     */
    final HashSet<String> checked = new HashSet<>();
    /**
     * Bumped at the start of each read in refreshDetail, list and openCatalogDiary, and compared
     * again in its callback. Example: list() takes 5, then openCatalogDiary takes 6 before list
     * returns; list's callback sees 6 != 5 and discards its rows.
     */
    long catalogReadGeneration;

    DiaryScreen(MainActivity activity) { this.activity = activity; }

    /**
     * True when the project's roles array holds "executor" or "manager"; false with no project or
     * no roles array.
     */
    boolean canWrite() {
        if (activity.project == null) return false;
        JSONArray roles = activity.project.optJSONArray("roles");
        if (roles == null) return false;
        for (int i = 0; i < roles.length(); i++) {
            if ("executor".equals(roles.optString(i)) || "manager".equals(roles.optString(i))) return true;
        }
        return false;
    }
    /**
     * Same scan as canWrite, but only "manager" counts.
     */
    boolean isManager() {
        if (activity.project == null) return false;
        JSONArray roles = activity.project.optJSONArray("roles");
        if (roles == null) return false;
        for (int i = 0; i < roles.length(); i++) if ("manager".equals(roles.optString(i))) return true;
        return false;
    }
    /**
     * Ownership is decided by BusinessAccountPolicy.owns from the creator, the custodian and the
     * signed-in user id; with nobody signed in the result is false.
     */
    boolean isMine(JSONObject diary) {
        return activity.signedInUser != null
                && BusinessAccountPolicy.owns(
                        diary.optString("creator"),
                        diary.optString("custodianId"),
                        activity.signedInUser.optString("id"));
    }
    /**
     * && binds tighter than ||, so a manager may edit any diary, while anyone else needs a write
     * role and must own the diary.
     */
    boolean canEdit(JSONObject diary) { return isManager() || canWrite() && isMine(diary); }
    void refreshList() { list(); }

    /**
     * Rereads the whole project and looks for diaryId inside data.diaries, then redraws the detail
     * page or falls back to the catalog.
     */
    void refreshDetail(String diaryId, String projectId, CatalogReadScope scope) {
        Transport api = activity.api;
        JSONObject project = activity.project;
        // The counter is bumped before the checks below, so even a refused refresh invalidates any
        // read still in flight.
        final long generation = ++catalogReadGeneration;
        // Refuses when no project is open, a different project is open, or the session no longer
        // matches the scope captured when the detail page was drawn.
        if (project == null || !projectId.equals(project.optString("id")) || !sameCatalogOrigin(scope)) {
            activity.message("原项目或会话已变化，请重新打开日志。");
            return;
        }
        activity.run(() -> {
            // The scope is checked again inside the task because the session can change between
            // scheduling and running; LocalWriteRefusal stops before any request is sent.
            if (!sameCatalogOrigin(scope)) throw new Transport.LocalWriteRefusal("原登录会话已变化。");
            JSONObject fresh = (JSONObject) api.call("/api/projects/" + projectId, null);
            // The project id returned is checked against the one asked for; the loop below then
            // finds the diary by id, leaving diary null when it is absent.
            CatalogReadScope.requireTarget(projectId, fresh.optString("id"), diaryId, diaryId);
            JSONObject diary = null;
            JSONArray diaries = fresh.getJSONObject("data").optJSONArray("diaries");
            for (int i = 0; diaries != null && i < diaries.length(); i++) {
                JSONObject row = diaries.optJSONObject(i);
                if (row != null && diaryId.equals(row.optString("id"))) { diary = row; break; }
            }
            final JSONObject currentDiary = diary;
            activity.runOnUiThread(() -> {
                // A newer read, a project switch or a session change makes this result stale.
                if (generation != catalogReadGeneration || activity.project != project || !sameCatalogOrigin(scope)) {
                    activity.message("原页面或会话已变化，未应用迟到的刷新结果。");
                    return;
                }
                // The fresh project replaces the open one before rendering, because detail() reads
                // the project id and its files array from activity.project.
                activity.project = fresh;
                // A null diary means the record is gone from the project, so the catalog is reread
                // instead of showing a stale page.
                if (currentDiary == null) { list(); activity.message("这条日志已不在当前项目中。"); }
                else { detail(currentDiary); activity.message("日志与附件清单已从主机刷新。"); }
            });
        });
    }

    /**
     * Joins non-empty fields as "key：value" pairs separated by "；", in the key order the
     * JSONObject yields; returns "" when there are no fields.
     */
    String excerpt(JSONObject diary) {
        JSONObject fields = diary.optJSONObject("fields");
        if (fields == null) return "";
        Iterator<String> keys = fields.keys();
        StringBuilder out = new StringBuilder();
        // The 60-character check runs before each append, so one long pair can overshoot; the cut
        // below bounds the result. Example: 58 characters plus a 40-character pair gives 98, cut
        // to 80 and an ellipsis.
        while (keys.hasNext() && out.length() < 60) {
            String key = keys.next(), value = fields.optString(key).trim();
            if (!value.isEmpty()) out.append(out.length() > 0 ? "；" : "").append(key).append("：").append(value);
        }
        String text = out.toString();
        return text.length() > 80 ? text.substring(0, 80) + "…" : text;
    }

    /**
     * Asks for a reason, then sends a file.remove command naming the diary, the file and the note;
     * a blank reason throws before anything is sent.
     */
    void removeAttachment(JSONObject diary, JSONObject file) {
        activity.input("从当前记录移除附件", "移除原因（必填；原件与操作历史仍保留在主机）", false, note -> {
            if (note.trim().isEmpty()) throw new Exception("请填写移除原因。");
            activity.run(() -> {
                // The project id and revision are read when the command is built, not when the
                // dialog opened.
                String projectId = activity.project.getString("id");
                activity.api.call("/api/projects/" + projectId + "/command",
                        new JSONObject().put("revision", activity.project.getInt("revision")).put("action", "file.remove")
                                .put("payload", new JSONObject().put("kind", "diary")
                                        .put("id", diary.getString("id")).put("file", file.getString("id")).put("note", note.trim())));
                activity.runOnUiThread(() -> {
                    // After the host confirms, the page is replaced with a notice and a reload
                    // button, since the diary object on screen no longer reflects the host.
                    activity.content.removeAllViews();
                    activity.text("主机已确认从本记录移除该附件；原件与操作历史仍保留。");
                    activity.button(activity.content, "查看最新日志", () -> reloadProject(projectId));
                });
                activity.message("附件已从当前记录移除，原件未删除。");
            });
        });
    }

    /**
     * Reads the project again, then shows the catalog. The copy is dropped when the project was
     * switched, signed out or replaced while the read ran, or is not the one asked for.
     */
    void reloadProject(String projectId) {
        // Captured before the request; the identity comparison below rejects any replacement of
        // activity.project, even a refreshed copy of the same project.
        JSONObject previous = activity.project;
        activity.run(() -> {
            JSONObject fresh = (JSONObject) activity.api.call("/api/projects/" + projectId, null);
            activity.runOnUiThread(() -> {
                // Example: the user opens another project while this read runs, so
                // activity.project is no longer previous and the fresh copy is dropped with a
                // message.
                if (activity.project != previous || previous == null || !projectId.equals(previous.optString("id"))) {
                    activity.message("原页面或会话已变化，未应用迟到的刷新结果。");
                    return;
                }
                activity.project = fresh; list();
            });
        });
    }

    /**
     * Snapshot of the transport object, the profile's origin and certificate hash, the CSRF token
     * and the user id; missing profile or user give null parts.
     */
    CatalogReadScope readCatalogOrigin() {
        return new CatalogReadScope(activity.api,
                activity.api.profile == null ? null : activity.api.profile.optString("origin"),
                activity.api.profile == null ? null : activity.api.profile.optString("certificateSha256"),
                activity.api.csrf,
                activity.signedInUser == null ? null : activity.signedInUser.optString("id"));
    }

    /**
     * False for a null scope, a missing profile or nobody signed in; otherwise scope.matches
     * compares the captured values with the current ones.
     */
    boolean sameCatalogOrigin(CatalogReadScope scope) {
        return scope != null
                && activity.api.profile != null
                && activity.signedInUser != null
                && scope.matches(activity.api,
                        activity.api.profile.optString("origin"),
                        activity.api.profile.optString("certificateSha256"),
                        activity.api.csrf,
                        activity.signedInUser.optString("id"));
    }

    void list() {
        final CatalogReadScope scope;
        // When the scope cannot be built, only a message is shown and no request is made.
        try { scope = readCatalogOrigin(); } catch (Exception e) { activity.message(e.getMessage()); return; }
        Transport api = activity.api;
        final long generation = ++catalogReadGeneration;
        activity.run(() -> {
            // Checked again inside the task so a session change after scheduling stops the
            // request.
            if (!sameCatalogOrigin(scope)) throw new Transport.LocalWriteRefusal("原登录会话已变化，请重新读取日志目录。");
            // getJSONArray throws when "rows" is missing, so a malformed reply changes no state.
            JSONArray rows = ((JSONObject) api.call("/api/diary-catalog", null)).getJSONArray("rows");
            activity.runOnUiThread(() -> {
                if (generation != catalogReadGeneration || !sameCatalogOrigin(scope)) {
                    activity.message("原登录或目录已变化，未显示迟到结果。");
                    return;
                }
                // The scope is stored together with the rows so openCatalogDiary later checks
                // against the session that produced them.
                catalogOrigin = scope;
                catalogRows = rows;
                renderCatalog();
            });
        });
    }

    /**
     * Redraws from the cached catalogRows with no network call; each card counts rows whose
     * discipline equals its name, so rows with any other discipline appear in no card.
     */
    void renderCatalog() {
        activity.selectBottom("现场");
        activity.content.removeAllViews();
        activity.heading("施工日志", "项目部 → 土建／机电／矿建；所有已授权项目的日志按专业汇总，不按小项目分文件夹。");
        activity.button(activity.content, "刷新施工日志", this::refreshList);
        activity.button(activity.content, "返回项目", () -> MobileFullBusiness.showProjectBoard(activity));
        // edit(null) opens the create form for whichever project is currently open.
        if (canWrite()) activity.button(activity.content, "在当前项目新增日志", () -> edit(null));
        String[] disciplines = {"土建", "机电", "矿建"};
        for (String discipline : disciplines) {
            int count = 0;
            for (int i = 0; catalogRows != null && i < catalogRows.length(); i++) {
                JSONObject row = catalogRows.optJSONObject(i);
                if (row != null && discipline.equals(row.optString("discipline"))) count++;
            }
            activity.cardButton(discipline + "施工日志", count + " 条记录", () -> listCategory(discipline));
        }
    }

    /**
     * Builds a search box, a row container and a pager; renderRows recomputes the matches from
     * catalogRows on every search change or page move.
     */
    void listCategory(String discipline) {
        activity.content.removeAllViews();
        activity.heading("项目部 → " + discipline + " → 施工日志", "实际当日记录人和状态；缺失不推定正常。");
        activity.button(activity.content, "返回专业大类", this::renderCatalog);
        EditText search = new EditText(activity);
        search.setHint("查找标题、日期、记录人或正文");
        activity.content.addView(search);
        LinearLayout rowsView = new LinearLayout(activity);
        rowsView.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(rowsView);
        LinearLayout pageButtons = new LinearLayout(activity);
        activity.content.addView(pageButtons);
        Button back = new Button(activity);
        Button forward = new Button(activity);
        back.setText("上一页");
        forward.setText("下一页");
        TextView pageLabel = Ui.body(activity, "");
        pageButtons.addView(back);
        pageButtons.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pageButtons.addView(forward);
        final int pageSize = 10;
        // Held in a one-element array so the lambdas below can change it.
        final int[] page = {0};
        Runnable renderRows = () -> {
            final ArrayList<JSONObject> matches = new ArrayList<>();
            String needle = search.getText().toString();
            for (int i = 0; catalogRows != null && i < catalogRows.length(); i++) {
                JSONObject row = catalogRows.optJSONObject(i);
                if (row != null && discipline.equals(row.optString("discipline"))
                        && (needle.isEmpty() || row.toString().contains(needle))) matches.add(row);
            }
            // Ceiling division with a floor of one page. Example: 23 matches give (23 + 9) / 10 =
            // 3 pages; 0 matches still give 1, labelled "1 / 1 · 0 条".
            int pageCount = Math.max(1, (matches.size() + pageSize - 1) / pageSize);
            // Clamps the page when a narrower filter shrinks the results, e.g. page index 2 falls
            // to 0 when only 3 rows match.
            page[0] = Math.min(page[0], pageCount - 1);
            rowsView.removeAllViews();
            // Example: page index 2 of 23 matches draws indices 20 to 22.
            for (int i = page[0] * pageSize; i < Math.min(matches.size(), page[0] * pageSize + pageSize); i++) {
                JSONObject row = matches.get(i);
                LinearLayout diaryCard = Ui.card(activity);
                rowsView.addView(diaryCard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                CheckBox select = new CheckBox(activity);
                // Including projectId keeps the same diary id in two projects from sharing one
                // selection.
                final String key = row.optString("projectId") + "/" + row.optString("id");
                select.setText("选择这条日志");
                // The stored state is applied before the listener is attached, so restoring a tick
                // does not fire an add or remove.
                select.setChecked(checked.contains(key));
                select.setOnCheckedChangeListener((button, isChecked) -> {
                    if (isChecked) checked.add(key);
                    else checked.remove(key);
                });
                diaryCard.addView(select);
                JSONObject fields = row.optJSONObject("fields");
                String recorded = fields == null ? "" : fields.optString("当日记录人");
                diaryCard.addView(Ui.h3(activity, row.optString("discipline") + "施工日志 · " + row.optString("date")));
                diaryCard.addView(Ui.body(activity, "当日记录人：" + (recorded.isEmpty() ? "未填写" : recorded) + "\n"
                        + row.optString("created") + " · 附件 " + row.optInt("attachmentCount") + " 项\n"
                        + "状态：" + (row.optString("reviewStatus", row.optString("status")).isEmpty()
                                ? "未提供" : row.optString("reviewStatus", row.optString("status")))
                        + "\n原始数据项目：" + row.optString("projectName")));
                ImageView thumbnail = new ImageView(activity);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumbnail.setContentDescription("本条日志照片缩略图");
                JSONObject photo = null;
                JSONArray media = row.optJSONArray("media");
                for (int m = 0; media != null && m < media.length(); m++) {
                    // The first media entry that DiaryNativeData classifies as an image becomes
                    // the thumbnail; rows without one get a text note instead.
                    if ("图片".equals(DiaryNativeData.category(media.optJSONObject(m).optString("name")))) {
                        photo = media.optJSONObject(m); break;
                    }
                }
                if (photo == null) diaryCard.addView(Ui.body(activity, "本条日志没有照片"));
                else { diaryCard.addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(90))); loadThumbnail(thumbnail, photo); }
                activity.button(diaryCard, "查看这条日志", () -> openCatalogDiary(row));
                // The delete entry appears only when the row's own canEdit flag is true; it opens
                // the diary and then runs the deletion flow.
                if (row.optBoolean("canEdit")) activity.button(diaryCard, "核对并删除这条日志", () -> openCatalogDiary(row, true));
            }
            if (matches.isEmpty()) rowsView.addView(Ui.body(activity, "此筛选没有日志。"));
            pageLabel.setText((page[0] + 1) + " / " + pageCount + " · " + matches.size() + " 条");
            // These enable states keep the pager buttons from moving past the first or last page.
            back.setEnabled(page[0] > 0); forward.setEnabled(page[0] < pageCount - 1);
        };
        back.setOnClickListener(unused -> { page[0]--; renderRows.run(); });
        forward.setOnClickListener(unused -> { page[0]++; renderRows.run(); });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke returns to the first page before redrawing.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { page[0] = 0; renderRows.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        renderRows.run();
    }

    /**
     * On activity.worker, downloads the photo inline, checks its length and hash against the row's
     * metadata, decodes a downsampled bitmap and sets it on the UI thread.
     */
    void loadThumbnail(ImageView target, JSONObject photo) {
        Transport api = activity.api;
        // Captured now so the callback can tell whether the same user is still signed in.
        final String userId = activity.signedInUser == null ? "" : activity.signedInUser.optString("id");
        activity.worker.execute(() -> {
            try {
                // Photos over 32 MiB (33,554,432 bytes) are skipped, and the ImageView stays
                // empty.
                if (photo.optLong("size") > 32 * 1024 * 1024) return;
                byte[] bytes = api.bytes("/api/projects/" + photo.getString("projectId") + "/files/"
                        + photo.getString("id") + "?inline=1", "GET", null);
                // A length or hash mismatch throws into the catch below, which only changes the
                // view's content description.
                if (bytes.length != photo.getLong("size") || !Transport.hash(bytes).equals(photo.getString("hash")))
                    throw new Exception("照片核验失败");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image bounds into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                // Doubles the sample size until both sides fit within 600. Example: 2400×1800 goes
                // from 1 to 2 (1200×900) to 4 (600×450) and stops, since 600 is not above 600.
                while (options.outWidth / options.inSampleSize > 600
                        || options.outHeight / options.inSampleSize > 600) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                activity.runOnUiThread(() -> {
                    // The result is dropped if the view has left the layout after a redraw, the
                    // transport was replaced, or another user is signed in; the unused bitmap is
                    // then recycled.
                    if (target.getParent() == null || activity.api != api || activity.signedInUser == null
                            || !userId.equals(activity.signedInUser.optString("id"))) {
                        if (bitmap != null) bitmap.recycle();
                        return;
                    }
                    target.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> target.setContentDescription("照片未完成读取，请从详情附件核对原件。"));
            }
        });
    }

    void openCatalogDiary(JSONObject row) { openCatalogDiary(row, false); }

    /**
     * Loads the row's project, finds the diary in it, makes that project current and shows the
     * detail page; with requestDeletion it then starts the deletion confirmation.
     */
    void openCatalogDiary(JSONObject row, boolean requestDeletion) {
        // Uses the scope stored with the catalog rows, so a row from a catalog read under another
        // session is refused.
        CatalogReadScope scope = catalogOrigin;
        String projectId = row.optString("projectId"), diaryId = row.optString("id");
        Transport api = activity.api;
        JSONObject previous = activity.project;
        final long generation = ++catalogReadGeneration;
        if (!sameCatalogOrigin(scope)) {
            activity.message("原登录会话已变化，请重新读取日志目录。");
            return;
        }
        activity.run(() -> {
            if (!sameCatalogOrigin(scope)) throw new Transport.LocalWriteRefusal("原登录会话已变化，本次未发送。");
            JSONObject project = (JSONObject) api.call("/api/projects/" + projectId, null);
            CatalogReadScope.requireTarget(projectId, project.optString("id"), diaryId, diaryId);
            JSONObject found = null;
            JSONArray rows = project.getJSONObject("data").optJSONArray("diaries");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject candidate = rows.optJSONObject(i);
                if (candidate != null && diaryId.equals(candidate.optString("id"))) { found = candidate; break; }
            }
            // A missing diary throws inside the task, leaving the open project and page untouched.
            if (found == null) throw new Exception("日志已变更或不可见，请刷新目录。");
            CatalogReadScope.requireTarget(projectId, project.optString("id"), diaryId, found.optString("id"));
            final JSONObject diary = found;
            activity.runOnUiThread(() -> {
                // Besides the generation and scope, the open project must be the one present
                // before the read, so a switch made meanwhile wins.
                if (generation != catalogReadGeneration || activity.project != previous || !sameCatalogOrigin(scope)) {
                    activity.message("原会话或页面已变化，未应用迟到的日志。");
                    return;
                }
                // The project switch, selector label, systems and brand are updated before
                // detail(), because detail() reads the id and files from activity.project.
                activity.project = project;
                activity.projectSelector.setText(project.optString("name") + " ▾");
                activity.refreshSystems();
                activity.updateBrand();
                detail(diary);
                if (!requestDeletion) return;
                // Permission is checked only after the detail page is shown; a refusal leaves that
                // page open and sends nothing.
                if (!RecordDeletion.allowed(activity, "diary", diary)) {
                    activity.message("当前未获此日志删除权限或项目只读；没有发送删除。");
                    return;
                }
                try { RecordDeletion.confirm(activity, "diary", diary, RecordDeletion.capture(activity)); }
                catch (Exception e) { activity.message(e.getMessage()); }
            });
        });
    }

    void detail(JSONObject diary) { detail(diary, "", ""); }

    /**
     * snapshotId takes precedence over historyVersion. Only when both are empty is the page
     * current and editable. liveDiary stays the live record, while diary becomes the version
     * being shown.
     */
    void detail(JSONObject diary, String historyVersion, String snapshotId) {
        // Kept because the diary variable is reassigned below to the snapshot or chosen version.
        final JSONObject liveDiary = diary;
        String projectId = activity.project.optString("id");
        // Captured at render time so the refresh buttons later validate against the session that
        // drew this page.
        CatalogReadScope readScope = readCatalogOrigin();
        boolean current = historyVersion.isEmpty() && snapshotId.isEmpty();
        // Snapshot mode shows the diary's "snapshot" object; when it is missing, diary becomes
        // null and the check below stops with a message.
        if (!snapshotId.isEmpty()) diary = diary.optJSONObject("snapshot");
        else if (!historyVersion.isEmpty()) {
            JSONArray versions = diary.optJSONArray("versions");
            JSONObject selected = null;
            for (int i = 0; versions != null && i < versions.length(); i++) {
                JSONObject version = versions.optJSONObject(i);
                // Versions are matched by their "n" value as a string; no match leaves selected
                // null.
                if (historyVersion.equals(version.optString("n"))) { selected = version; break; }
            }
            diary = selected;
        }
        if (diary == null) { activity.message("所选版本不存在，请刷新核对。"); return; }
        final JSONObject shownVersion = diary;
        // Example: a snapshot for a diary with version 3 reads "甲方固定提交（V3）", while historyVersion
        // "2" reads "历史 V2".
        String statusText = !snapshotId.isEmpty()
                ? "甲方固定提交（" + (liveDiary.has("version") ? "V" + liveDiary.optString("version") : "版本号未知") + "）"
                : historyVersion.isEmpty() ? "当前内容，尚未固定提交" : "历史 V" + historyVersion;
        activity.content.removeAllViews();
        JSONObject fields = diary.optJSONObject("fields");
        if (fields == null) fields = new JSONObject();
        String recorder = fields.optString("当日记录人");
        // Discipline and date come from the live record when present, falling back to the shown
        // version.
        activity.heading(liveDiary.optString("discipline", diary.optString("discipline")) + "施工日志 · "
                + liveDiary.optString("date", diary.optString("date")), statusText + "\n当日记录人："
                + (recorder.isEmpty() ? "未填写" : recorder));
        if (current) activity.button(activity.content, "刷新日志及附件", () -> refreshDetail(liveDiary.optString("id"), projectId, readScope));
        // Back goes to the client inbox for snapshots, to a fresh catalog read when none is
        // cached, and otherwise to this discipline's list.
        activity.button(activity.content, "返回", () -> {
            if (!snapshotId.isEmpty()) activity.showClientInbox();
            else if (catalogRows == null) list();
            else listCategory(liveDiary.optString("discipline"));
        });
        activity.button(activity.content, "选择导出此版本", () -> new DiaryExportScreen(activity).open(liveDiary, historyVersion, snapshotId));
        // Deletion, editing, uploads and client submission are offered only on the current
        // content, never on a history version or snapshot.
        if (current) RecordDeletion.add(activity, activity.content, "diary", liveDiary);
        if (current && canEdit(liveDiary)) {
            activity.button(activity.content, "编辑日志", () -> edit(liveDiary));
            activity.button(activity.content, "上传图片或视频", () -> activity.pickAttachment("diary", liveDiary.optString("id"), "media"));
            activity.button(activity.content, "上传文件（Word／Excel／PDF）", () -> activity.pickAttachment("diary", liveDiary.optString("id"), "diary-document"));
        }
        if (current && activity.hasRole("manager", "reviewer")) {
            activity.button(activity.content, "提交甲方固定版本", () -> activity.submitDiaryClient(liveDiary));
        }
        // Warns only when both attendance fields are non-empty and differ; the values themselves
        // are left unchanged.
        if (!fields.optString("表头出勤人数").isEmpty() && !fields.optString("正文现场人数").isEmpty()
                && !fields.optString("表头出勤人数").equals(fields.optString("正文现场人数"))) {
            activity.text("需核对原文：表头出勤 " + fields.optString("表头出勤人数") + " 人，正文现场 "
                    + fields.optString("正文现场人数") + " 人；未改变数值。");
        }
        // Keys shown under a group are recorded so the loop below renders every remaining field
        // once, in the JSONObject's key order, and none is hidden.
        HashSet<String> shown = new HashSet<>();
        for (String[] group : DiaryNativeData.GROUPS) {
            activity.text((group[0] + (group[0].equals("防范措施") ? " · 记录不代表已落实" : "")));
            for (int i = 1; i < group.length; i++) if (fields.has(group[i])) { shown.add(group[i]); addField(group[i], fields.optString(group[i])); }
        }
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) { String key = keys.next(); if (!shown.contains(key)) addField(key, fields.optString(key)); }
        activity.text("本条日志照片与附件 · 仅此版本关联原件");
        Spinner category = new Spinner(activity);
        category.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"全部", "图片", "视频", "文档", "其他"}));
        activity.content.addView(category);
        LinearLayout attachments = new LinearLayout(activity);
        attachments.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(attachments);
        Runnable render = () -> {
            attachments.removeAllViews();
            // The shown version's file ids are matched against the project's files array, so
            // attachments appear in project-file order, and ids absent from the project show
            // nothing.
            JSONArray ids = shownVersion.optJSONArray("files");
            JSONArray files = activity.project.optJSONArray("files");
            int shownCount = 0;
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                boolean linked = false;
                // Linear scan of the id list for each project file; linked stays true once any id
                // matches.
                for (int j = 0; ids != null && j < ids.length(); j++) if (file.optString("id").equals(ids.optString(j))) linked = true;
                if (!linked) continue;
                // Position 0 shows every category.
                if (category.getSelectedItemPosition() != 0
                        && !category.getSelectedItem().toString().equals(DiaryNativeData.category(file.optString("name")))) continue;
                shownCount++;
                attachments.addView(Ui.body(activity, DiaryNativeData.category(file.optString("name")) + " · "
                        + file.optString("name") + " · " + file.optLong("size") + " B"));
                final JSONObject item = file;
                activity.button(attachments, "查看原件", () -> OriginalBrowser.preview(activity, item));
                activity.button(attachments, "下载原件", () -> activity.download(item));
                if (current && canEdit(liveDiary)) activity.button(attachments, "移除本日志关联（需原因）", () -> removeAttachment(liveDiary, item));
            }
            if (shownCount == 0) attachments.addView(Ui.body(activity, "此分类没有关联原件。"));
        };
        // Changing the category redraws the attachment list; the direct call below draws it the
        // first time.
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { render.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        render.run();
        activity.text("独立现场影像不会自动并入本日志。原件字节和历史保留，提交不代表最终验收。");
        JSONArray versions = liveDiary.optJSONArray("versions");
        int versionIndex = 0;
        // History buttons are skipped in snapshot mode; each version gets a view button, and a
        // restore button when the user may edit.
        while (snapshotId.isEmpty() && versions != null && versionIndex < versions.length()) {
            final String versionNumber = versions.optJSONObject(versionIndex).optString("n");
            activity.button(activity.content, "查看 / 导出历史 V" + versionNumber, () -> detail(liveDiary, versionNumber, ""));
            // The restore sends the version parsed from "n" as an integer and the typed reason; a
            // blank reason throws before the call, and each press carries a new requestId.
            if (canEdit(liveDiary)) activity.button(activity.content, "从 V" + versionNumber + " 恢复当前内容", () -> activity.input("恢复历史版本", "原因必填；当前版本和原件保留", false, reason -> activity.run(() -> {
                if (reason.trim().isEmpty()) throw new Exception("请填写原因。");
                activity.api.call("/api/projects/" + activity.project.getString("id") + "/command",
                        new JSONObject().put("revision", activity.project.getInt("revision")).put("action", "diary.restore")
                                .put("payload", new JSONObject().put("id", liveDiary.getString("id"))
                                        .put("version", Integer.parseInt(versionNumber)).put("note", reason))
                                .put("requestId", java.util.UUID.randomUUID().toString()));
                // The page is replaced by a confirmation, because the shown record no longer
                // matches the host after the restore.
                activity.runOnUiThread(() -> { activity.content.removeAllViews(); activity.text("主机已确认恢复，当前版本与原件仍保留。");
                    activity.button(activity.content, "刷新核对", () -> refreshDetail(liveDiary.optString("id"), projectId, readScope)); });
            })));
            versionIndex++;
        }
        activity.text("操作记录");
        JSONArray historyRows = liveDiary.optJSONArray("history");
        for (int i = 0; historyRows != null && i < historyRows.length(); i++) {
            JSONObject entry = historyRows.optJSONObject(i);
            activity.text(entry.optString("at") + " · " + entry.optString("action") + "\n" + entry.optString("note"));
        }
        // Client confirm, return and transfer are offered only for a snapshot whose live status is
        // "pending".
        if (!snapshotId.isEmpty()) {
            if ("pending".equals(liveDiary.optString("status"))) {
                activity.button(activity.content, "甲方确认", () -> activity.clientDecision(liveDiary, true));
                activity.button(activity.content, "甲方退回", () -> activity.clientDecision(liveDiary, false));
                activity.button(activity.content, "转接甲方办理人", () -> activity.clientTransfer(liveDiary));
            }
            activity.button(activity.content, "返回甲方办理", activity::showClientInbox);
        }
    }

    /**
     * Each field becomes a card with its key as title and its value rendered by
     * DiaryTableEditor.show, appended to the page.
     */
    void addField(String key, String value) {
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.h3(activity, key));
        DiaryTableEditor.show(activity, card, value);
        activity.content.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the create form when diary is null and the edit form otherwise, then sends a
     * diary.create or diary.save command after confirmation.
     */
    void edit(JSONObject diary) {
        // Refuses users without a write role, and, for an existing diary, anyone canEdit rejects.
        if (!canWrite() || diary != null && !canEdit(diary)) { activity.message("无权编辑该日志。"); return; }
        JSONObject project = activity.project;
        // The requestId and revision are fixed when the form opens, so every save attempt from
        // this form carries the same pair.
        String projectId = project.optString("id"), requestId = java.util.UUID.randomUUID().toString();
        int revision = project.optInt("revision");
        JSONObject fieldsSource = diary == null ? new JSONObject() : diary.optJSONObject("fields");
        // A diary without fields, or a new one, starts from an empty object.
        final JSONObject fields = fieldsSource == null ? new JSONObject() : fieldsSource;
        activity.content.removeAllViews();
        activity.heading(diary == null ? "填写施工日志" : "编辑施工日志", project.optString("name") + " · 真实投入和阶段进度；空白不默认正常");
        Calendar calendar = Calendar.getInstance();
        Button dateButton = new Button(activity);
        // Calendar months are zero-based, hence +1; Locale.ROOT keeps the digits ASCII.
        Runnable showDate = () -> dateButton.setText(String.format(Locale.ROOT, "日期：%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE)));
        // An existing diary keeps its stored date with the button disabled; the calendar date is
        // only sent on create.
        showDate.run(); if (diary != null) { dateButton.setText("日期：" + diary.optString("date")); dateButton.setEnabled(false); }
        else dateButton.setOnClickListener(unused -> new DatePickerDialog(activity, (picker, year, month, day) -> { calendar.set(year, month, day); showDate.run(); },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show());
        activity.content.addView(dateButton);
        Spinner spinner = new Spinner(activity);
        String[] categories = {"土建", "矿建", "机电"};
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, categories));
        JSONArray root = project.optJSONArray("folderRoot");
        // With at least two folderRoot entries the second names the category; otherwise the
        // project name is used.
        String full = root == null || root.length() < 2 ? project.optString("name") : root.optString(1);
        // The guess checks "机电" before "矿建" and falls back to "土建"; a name containing both picks
        // 机电.
        String selected = diary == null ? (full.contains("机电") ? "机电" : full.contains("矿建") ? "矿建" : "土建") : diary.optString("discipline");
        for (int i = 0; i < categories.length; i++) if (categories[i].equals(selected)) spinner.setSelection(i);
        // The discipline can be changed only on create, and only when folderRoot did not fix it.
        spinner.setEnabled(diary == null && (root == null || root.length() < 2));
        activity.content.addView(spinner);
        final LinkedHashMap<String, EditText> inputs = new LinkedHashMap<>();
        final LinkedHashMap<String, DiaryTableEditor> tables = new LinkedHashMap<>();
        final HashSet<String> rendered = new HashSet<>();
        for (String[] group : DiaryNativeData.GROUPS) {
            // The group heading is the last child just added, tagged with its group name.
            activity.text(group[0]); activity.content.getChildAt(activity.content.getChildCount()-1).setTag("diary-group:" + group[0]);
            for (int i = 1; i < group.length; i++) {
                // rendered.add returns false for a key already listed in an earlier group, so each
                // key gets one editor.
                final String key = group[i]; if (!rendered.add(key)) continue;
                activity.text(key);
                String value = fields.optString(key);
                JSONArray rows = DiaryNativeData.rows(value);
                // These three keys use table editors when empty or parseable as rows; any other
                // stored text stays in a plain input so it is not lost.
                if ((key.equals("施工事项") || key.equals("机械投入") || key.equals("人员班组")) && (value.isEmpty() || rows != null)) {
                    String[] columns = key.equals("施工事项") ? new String[]{"位置", "作业内容", "工序", "对应阶段", "阶段进度"} :
                            key.equals("机械投入") ? new String[]{"名称", "规格", "数量"} : new String[]{"人员或班组", "人数", "作业分工"};
                    DiaryTableEditor table = new DiaryTableEditor(activity, rows, columns);
                    tables.put(key, table); activity.content.addView(table);
                } else addInput(key, value, inputs);
            }
        }
        Iterator<String> unknown = fields.keys();
        // Keys outside every group still get an input, so saving does not drop them.
        while (unknown.hasNext()) { String key = unknown.next(); if (!rendered.contains(key)) { activity.text("保留原字段：" + key); addInput(key, fields.optString(key), inputs); } }
        activity.text("照片与附件：先保存，再从本条日志上传、查看和移除关联。原件独立保留。");
        activity.content.getChildAt(activity.content.getChildCount()-1).setTag("diary-footer-start");
        // saving: a request is in flight; uncertain: the host may have applied the write, so resubmission stays locked.
        final boolean[] saving = new boolean[1]; final boolean[] uncertain = new boolean[1];
        TextView status = Ui.body(activity, ""); activity.content.addView(status);
        Button save = new Button(activity); save.setText("保存日志"); activity.content.addView(save);
        save.setOnClickListener(unused -> {
            // Ignores taps while a save is running, after an unconfirmed write, or while the
            // activity is busy.
            if (saving[0] || uncertain[0] || activity.busy) return;
            try {
                // Starts from a copy of the original fields, so keys without an editor keep their
                // values.
                JSONObject values = new JSONObject(fields.toString());
                for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                    String value = entry.getValue().getText().toString();
                    if (value.length() > 20000) throw new Exception("单字段不能超过20000字。");
                    // An empty input is sent only when the key already existed, so clearing a
                    // stored field overwrites it with "" instead of leaving the old value.
                    if (!value.isEmpty() || fields.has(entry.getKey())) values.put(entry.getKey(), value);
                }
                for (Map.Entry<String, DiaryTableEditor> entry : tables.entrySet()) {
                    String value = entry.getValue().serialize();
                    // An empty table serializes as "[]" and is likewise sent only for keys already
                    // present.
                    if (!value.equals("[]") || fields.has(entry.getKey())) values.put(entry.getKey(), value);
                }
                // The payload must hold between 1 and 30 fields.
                if (values.length() == 0 || values.length() > 30) throw new Exception("请填写内容，最多30个字段。");
                String date = String.format(Locale.ROOT, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE));
                JSONObject payload = new JSONObject().put("fields", values);
                if (diary == null) {
                    // A new diary is refused if another project was opened after the form was
                    // built, since the command would target the old id.
                    if (activity.project != project || !projectId.equals(activity.project.optString("id")))
                        throw new Exception("当前项目已变化，请重新打开表单，尚未发送。");
                    JSONObject authorization = project.optJSONObject("authorization");
                    // With authorization enabled, the diary create scopes are collected (null for
                    // entries that are not objects) and SingleCreateScope.choose picks the
                    // scopeId.
                    if (authorization != null && authorization.optBoolean("enabled")) {
                        JSONObject creatable = authorization.optJSONObject("creatable");
                        JSONArray createScopes = creatable == null ? null : creatable.optJSONArray("diary");
                        ArrayList<String> choices = new ArrayList<>();
                        for (int i = 0; createScopes != null && i < createScopes.length(); i++) {
                            JSONObject item = createScopes.optJSONObject(i);
                            choices.add(item == null ? null : item.optString("scopeId", null));
                        }
                        payload.put("scopeId", SingleCreateScope.choose(choices));
                    }
                }
                if (diary == null) payload.put("date", date).put("discipline", spinner.getSelectedItem());
                else payload.put("id", diary.getString("id"));
                JSONObject command = new JSONObject().put("revision", revision)
                        .put("action", diary == null ? "diary.create" : "diary.save").put("payload", payload).put("requestId", requestId);
                new android.app.AlertDialog.Builder(activity).setTitle("确认保存施工日志")
                        .setMessage(project.optString("name") + "\n保存保留历史，不代表审核或验收完成。")
                        .setNegativeButton("继续编辑", null)
                        .setPositiveButton("保存", (dialog, which) -> {
                            if (activity.busy) return;
                            saving[0] = true; save.setEnabled(false);
                            activity.run(() -> {
                                try {
                                    activity.api.call("/api/projects/" + projectId + "/command", command);
                                    activity.runOnUiThread(() -> {
                                        activity.content.removeAllViews(); activity.text("主机已确认保存施工日志。");
                                        activity.button(activity.content, "刷新核对日志", () -> reloadProject(projectId));
                                    });
                                } catch (Exception error) {
                                    // Only an ApiFailure with a status below 500 counts as a
                                    // definite refusal; e.g. 409 allows another try, while 503 or
                                    // a transport exception locks the save button.
                                    uncertain[0] = !(error instanceof Transport.ApiFailure) || ((Transport.ApiFailure) error).status >= 500;
                                    final boolean maybe = uncertain[0];
                                    activity.runOnUiThread(() -> status.setText((maybe ? "保存结果未确认，已锁定重复提交；请刷新主机核对：" : "未保存：") + error.getMessage()));
                                } finally { saving[0] = false; activity.runOnUiThread(() -> save.setEnabled(!uncertain[0])); }
                            });
                        }).show();
            } catch (Exception error) { status.setText("未保存：" + error.getMessage()); }
        });
        activity.button(activity.content, "取消编辑", () -> {
            // Leaving is blocked while a request is running, so its result is not lost unseen.
            if (saving[0]) { activity.message("请求尚未结束，请等待并核对结果。"); return; }
            new android.app.AlertDialog.Builder(activity).setTitle("离开编辑？")
                    .setMessage(uncertain[0] ? "写入结果未确认，返回后先刷新核对，勿重复新建。" : "未提交内容不会保存。")
                    .setNegativeButton("继续编辑", null).setPositiveButton("返回", (dialog, which) -> list()).show();
        });
        DiarySectionLayout.apply(activity);
    }

    /**
     * Adds a multi-line input prefilled with the value, with five minimum lines for the four
     * long-text keys, and registers it in inputs in form order.
     */
    void addInput(String key, String value, LinkedHashMap<String, EditText> inputs) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setGravity(Gravity.TOP); input.setMinLines(key.equals("现场情况") || key.equals("安全风险") || key.equals("防范措施") || key.equals("施工内容") ? 5 : 1);
        input.setText(value); activity.content.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); inputs.put(key, input);
    }
}
