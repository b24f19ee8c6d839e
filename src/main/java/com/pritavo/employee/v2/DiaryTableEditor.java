/*
 * An editable list of table rows. Each row is a card with one multi-line field per column, and the
 * columns are the preferred names followed by every key found in the source rows. The card views
 * and their field maps are added and removed together, and serialize reads the maps back into a
 * JSON array string. The static show method draws JSON row text as a read-only, horizontally
 * scrolling table.
 */
package com.pritavo.employee.v2;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiaryTableEditor extends LinearLayout {
    final MainActivity activity;
    final String[] columns;
    /**
     * There is one map per visible card, kept in the same order as the cards in body. The add
     * button and each card's remove button change the map list and the card views together.
     */
    final ArrayList<LinkedHashMap<String, EditText>> rows = new ArrayList<>();
    final LinearLayout body;

    DiaryTableEditor(MainActivity activity, JSONArray source, String... preferred) {
        super(activity);
        this.activity = activity;
        LinkedHashSet<String> names = DiaryNativeData.columns(source, preferred);
        columns = names.toArray(new String[0]);
        setOrientation(VERTICAL);
        body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A source element that is not an object gives a null row, which produces a blank card.
        if (source != null) for (int i = 0; i < source.length(); i++) {
            addRow(source.optJSONObject(i));
        }
        Button add = new Button(this.activity);
        add.setText("添加一项");
        addView(add);
        add.setOnClickListener(view -> addRow(null));
    }

    void addRow(JSONObject source) {
        LinearLayout card = Ui.card(activity);
        LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        for (String name : columns) {
            card.addView(Ui.body(activity, name));
            EditText input = new EditText(activity);
            input.setSingleLine(false);
            input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // optString gives an empty string for a missing key, so columns that come only from
            // the preferred names start blank.
            if (source != null) input.setText(source.optString(name));
            input.setGravity(Gravity.TOP);
            // The two columns named here start six lines tall; all the others start at one line.
            input.setMinLines(name.equals("作业内容") || name.equals("作业分工") ? 6 : 1);
            input.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
            input.setTextSize(15);
            card.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fields.put(name, input);
        }
        Button remove = new Button(activity);
        remove.setText("移除这一项（保存后生效）");
        card.addView(remove);
        remove.setOnClickListener(view -> {
            // Map equality compares the EditText instances, which are distinct for each card, so
            // only this card's map is removed.
            rows.remove(fields);
            body.removeView(card);
        });
        rows.add(fields);
        body.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A cell longer than 20000 characters aborts the whole call. A row is dropped only when every
     * one of its cells is blank after trimming, and kept values are written untrimmed. For
     * example, a row with the cells "  " and "" is dropped, while a row with " a" is kept as " a".
     * Every column key is written, including blank ones.
     */
    String serialize() throws Exception {
        JSONArray output = new JSONArray();
        for (LinkedHashMap<String, EditText> row : rows) {
            JSONObject item = new JSONObject();
            boolean empty = true;
            for (Map.Entry<String, EditText> entry : row.entrySet()) {
                String value = entry.getValue().getText().toString();
                if (value.length() > 20000) throw new Exception("单格内容超过20000字。");
                empty &= value.trim().isEmpty();
                item.put(entry.getKey(), value);
            }
            if (!empty) output.put(item);
        }
        return output.toString();
    }

    static void show(MainActivity activity, LinearLayout content, String json) {
        // When the text is not an array of objects, or is an empty array, it is shown as plain
        // text, and an empty string is shown as "未填写".
        JSONArray rows = DiaryNativeData.rows(json);
        if (rows == null || rows.length() == 0) {
            content.addView(Ui.body(activity, json.isEmpty() ? "未填写" : json));
            return;
        }
        // The columns come only from the row keys, so the header lists each key once in first-seen
        // order. A row that lacks a key shows "未填写" in that cell.
        String[] columns = DiaryNativeData.columns(rows).toArray(new String[0]);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        TableLayout table = new TableLayout(activity);
        TableRow head = new TableRow(activity);
        for (String column : columns) {
            TextView cell = Ui.h3(activity, column);
            cell.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
            head.addView(cell);
        }
        table.addView(head);
        for (int i = 0; i < rows.length(); i++) {
            TableRow row = new TableRow(activity);
            JSONObject item = rows.optJSONObject(i);
            for (String column : columns) {
                TextView cell = Ui.body(activity, item.optString(column).isEmpty() ? "未填写" : item.optString(column));
                // Cells are held between 100dp and 210dp wide, so long text wraps and wide tables
                // scroll sideways inside the HorizontalScrollView.
                cell.setMaxWidth(activity.dp(210));
                cell.setMinWidth(activity.dp(100));
                cell.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                row.addView(cell);
            }
            table.addView(row);
        }
        scroll.addView(table);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
