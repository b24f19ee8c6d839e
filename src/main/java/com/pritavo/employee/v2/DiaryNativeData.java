/*
 * Helpers for diary data: URL-encoding request query strings, checking an export selection against
 * the export's own lists of body fields and attachments and turning it into a request object,
 * sorting attachment file names into categories by extension, and reading JSON text as a list of
 * row objects along with the union of their column names. Each method is static and keeps no state
 * apart from the constant GROUPS table.
 */
package com.pritavo.employee.v2;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiaryNativeData {
    /**
     * Six groups; in each one the first string is the group title and the strings after it are the
     * names in that group.
     */
    static final String[][] GROUPS = {
            {"基本信息", "负责人", "当日记录人", "天气", "风力", "温度", "表头出勤人数", "正文现场人数", "设备台数"},
            {"今日施工进度", "施工事项", "施工内容"},
            {"机械与人员", "机械投入", "人员班组", "资源投入"},
            {"现场情况", "现场情况"},
            {"安全风险", "安全风险", "质量安全"},
            {"防范措施", "防范措施", "措施确认记录"}
    };

    /**
     * URLEncoder writes a space as '+', so the replacement turns it into %20; a literal '+' in the
     * input is already encoded as %2B and is not affected. For example, "a b+c" becomes
     * "a%20b%2Bc".
     */
    static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }

    /**
     * The record parameter is always present, and version and submission are left out when empty.
     * For example, ("r 1", "", "s") gives "record=r%201&submission=s". All three arguments must be
     * non-null.
     */
    static String query(String record, String version, String submission) throws Exception {
        return "record=" + enc(record)
                + (version.isEmpty() ? "" : "&version=" + enc(version))
                + (submission.isEmpty() ? "" : "&submission=" + enc(submission));
    }

    /**
     * The checks run in this order: the format must be null, "pdf" or "docx"; sections must be
     * non-empty exactly when a format is given; something must be chosen; and no entry may repeat
     * or fall outside the export's bodyFields keys or attachment ids. A null format with no
     * sections, no attachments and manifest true passes, and it is sent as JSON null.
     */
    static JSONObject choice(JSONObject export, String bodyFormat, Collection<String> sections, Collection<String> attachments,
        boolean manifest) throws Exception {
        if (bodyFormat != null && !bodyFormat.equals("pdf") && !bodyFormat.equals("docx")) throw new Exception("正文格式无效。");
        if ((bodyFormat == null && !sections.isEmpty()) || (bodyFormat != null && sections.isEmpty())) {
            throw new Exception("请选择正文栏目。");
        }
        if (bodyFormat == null && attachments.isEmpty() && !manifest) {
            throw new Exception("请选择至少一项内容。");
        }
        HashSet<String> bodyFields = new HashSet<>();
        HashSet<String> bodyAttachments = new HashSet<>();
        JSONArray fieldArray = export.getJSONArray("bodyFields"), attachmentArray = export.getJSONArray("attachments");
        for (int i = 0; i < fieldArray.length(); i++) bodyFields.add(fieldArray.getJSONObject(i).getString("key"));
        for (int i = 0; i < attachmentArray.length(); i++) bodyAttachments.add(attachmentArray.getJSONObject(i).getString("id"));
        if (new HashSet<>(sections).size() != sections.size() || new HashSet<>(attachments).size() != attachments.size()
            || !bodyFields.containsAll(sections) || !bodyAttachments.containsAll(attachments)) {
            throw new Exception("所选内容不属于当前可见版本或重复。");
        }
        return new JSONObject().put("token", export.getString("token"))
                .put("bodyFormat", bodyFormat == null ? JSONObject.NULL : bodyFormat)
                .put("sections", new JSONArray(sections)).put("attachmentIds", new JSONArray(attachments))
                .put("includeManifest", manifest);
    }

    static String category(String name) {
        // Lowercasing with Locale.ROOT keeps the match independent of the device language, so
        // "A.PNG" still counts as an image.
        String lower = name.toLowerCase(Locale.ROOT);
        // Only the ending after the last dot is tested, so a name with no dot or an unlisted
        // extension falls through to the last case.
        if (lower.matches(".*\\.(png|jpg|jpeg|gif|webp|bmp|heic)$")) return "图片";
        if (lower.matches(".*\\.(mp4|mov|webm|3gp|mkv)$")) return "视频";
        if (lower.matches(".*\\.(docx|doc|xlsx|xls|pdf|txt|csv|pptx|md|json)$")) return "文档";
        return "其他";
    }

    /**
     * The result is null when the text is not a JSON array or when any element is not an object.
     * An empty array comes back as an empty array, not null.
     */
    static JSONArray rows(String value) {
        try {
            JSONArray output = new JSONArray(value);
            for (int i = 0; i < output.length(); i++) if (output.optJSONObject(i) == null) return null;
            return output;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The extra names come first, in the order given, and then each row's keys are added in the
     * order keys() returns them. A name that is already present keeps its first position.
     */
    static LinkedHashSet<String> columns(JSONArray rows, String... extra) {
        LinkedHashSet<String> output = new LinkedHashSet<>(Arrays.asList(extra));
        if (rows == null) return output;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            Iterator<String> it = row.keys();
            while (it.hasNext()) output.add(it.next());
        }
        return output;
    }
}
