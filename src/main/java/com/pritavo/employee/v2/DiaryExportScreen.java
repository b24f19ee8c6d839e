/*
 * Builds a dialog for picking parts of a construction diary to export. It fetches an export plan
 * from the server in the background, then shows a format spinner, one checkbox per body field,
 * attachment checkboxes grouped by category, and shortcut buttons. One shared update runnable
 * recounts the selection, sums the selected attachment bytes and enables the confirm button
 * whenever a choice changes. On confirm, the selection is sent to the export endpoint with a
 * cancellation token. The returned bytes are stored on the activity, and a create-document intent
 * asks where to save them.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiaryExportScreen {
  final MainActivity activity;

  DiaryExportScreen(MainActivity activity) { this.activity = activity; }

  /**
   * Resolves the source id and plan query, fetches the plan inside activity.run, then hops back to
   * the UI thread to build the dialog.
   */
  void open(JSONObject diary, String version, String snapshotId) {
    String id = activity.project.optString("id");
    // With an empty snapshotId the diary's own id is the source; otherwise its "source" field is
    // used.
    String source = snapshotId.isEmpty() ? diary.optString("id") : diary.optString("source");
    activity.run(() -> {
      String requestedQuery = DiaryNativeData.query(source, version, snapshotId);
      // The same query string is passed on to show, so the later export request names the same
      // source, version and snapshot as this plan.
      JSONObject serverPlan = (JSONObject) activity.api.call("/api/projects/" + id + "/diary-export-plan?" + requestedQuery, null);
      activity.runOnUiThread(() -> show(serverPlan, id, requestedQuery));
    });
  }

  void show(JSONObject plan, String id, String query) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);
    layout.addView(Ui.body(activity, "范围：" + plan.optString("versionLabel") + "\n手机单次导出上限32 MB；较大附件请用电脑端。"));
    CheckBox includeBody = new CheckBox(activity);
    includeBody.setText("导出日志正文");
    includeBody.setChecked(true);
    layout.addView(includeBody);
    Spinner format = new Spinner(activity);
    format.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"Word", "PDF"}));
    layout.addView(format);
    ArrayList<CheckBox> fields = new ArrayList<>();
    ArrayList<CheckBox> attachments = new ArrayList<>();
    JSONArray fieldValues = plan.optJSONArray("bodyFields");
    JSONArray attachmentValues = plan.optJSONArray("attachments");
    // A missing bodyFields array yields no field boxes. Each box's tag holds its JSON entry so the
    // "key" can be read at confirm time.
    for (int i = 0; fieldValues != null && i < fieldValues.length(); i++) {
      JSONObject fieldInfo = fieldValues.optJSONObject(i);
      CheckBox box = new CheckBox(activity);
      box.setText(fieldInfo.optString("label"));
      box.setTag(fieldInfo);
      box.setChecked(true);
      fields.add(box);
      layout.addView(box);
    }
    // This container is added above the attachment headings but is filled with shortcut buttons
    // further down.
    LinearLayout shortcuts = new LinearLayout(activity);
    shortcuts.setOrientation(LinearLayout.VERTICAL);
    layout.addView(shortcuts);
    layout.addView(Ui.h3(activity, "本条日志原件 · 逐个勾选"));
    String[] categories = {"图片", "视频", "文档", "其他"};
    for (String category : categories) {
      layout.addView(Ui.h3(activity, category));
      int count = 0;
      // Each category rescans the whole attachment list, so an attachment whose category is none
      // of the four never gets a box.
      for (int i = 0; attachmentValues != null && i < attachmentValues.length(); i++) {
        JSONObject attachmentInfo = attachmentValues.optJSONObject(i);
        if (!category.equals(attachmentInfo.optString("category"))) continue;
        count++;
        CheckBox box = new CheckBox(activity);
        box.setText(attachmentInfo.optString("name") + " · " + attachmentInfo.optLong("size") + " B");
        box.setTag(attachmentInfo);
        attachments.add(box);
        layout.addView(box);
      }
      if (count == 0) layout.addView(Ui.body(activity, "此分类没有关联原件。"));
    }
    CheckBox manifest = new CheckBox(activity);
    manifest.setText("附带所选附件清单，不列出未选附件");
    layout.addView(manifest);
    TextView status = Ui.body(activity, "");
    layout.addView(status);
    // These one-element arrays let the listener lambdas share mutable state. completed locks the
    // form while a request is in flight. changed keeps an error or cancel message from being
    // overwritten by the live summary.
    boolean[] completed = new boolean[1];
    boolean[] changed = new boolean[1];
    Transport.RequestCancellation[] cancellationHolder = new Transport.RequestCancellation[1];

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("选择导出施工日志")
        .setView(scroll)
        .setPositiveButton("生成所选内容", null)
        .setNegativeButton("取消", null)
        .create();
    // Back and outside taps cannot close the dialog, so it closes only through the cancel button
    // or a successful export.
    dialog.setCancelable(false);
    dialog.show();
    // The buttons exist only after show(). Because the builder was given null listeners, the click
    // handlers set below run instead of auto-dismissing.
    Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

    // Field boxes are disabled, not unchecked, when the body is excluded, so fieldCount still
    // counts them. The confirm condition therefore ANDs fieldCount with includeBody.
    Runnable update = () -> {
      int fieldCount = 0;
      for (CheckBox field : fields) {
        field.setEnabled(includeBody.isChecked() && !completed[0]);
        if (field.isChecked()) fieldCount++;
      }
      int attachmentCount = 0;
      long total = 0L;
      for (CheckBox attachment : attachments) {
        if (!attachment.isChecked()) continue;
        attachmentCount++;
        total += ((JSONObject) attachment.getTag()).optLong("size");
      }
      format.setEnabled(includeBody.isChecked() && !completed[0]);
      // The live summary is written only while idle and with no pending error or cancel message.
      if (!completed[0] && !changed[0]) {
        status.setText((includeBody.isChecked() ? format.getSelectedItem() + "正文 " + fieldCount + " 个栏目" : "不含正文")
            + "；原件 " + attachmentCount + " 项，" + total + " B（正文生成后确认大小）");
      }
      // 32 MB limit for a single export on the phone
      ok.setEnabled(!completed[0] && total <= 33554432L
          && ((includeBody.isChecked() && fieldCount > 0) || attachmentCount > 0 || manifest.isChecked()));
    };
    // Any checkbox change clears changed, so the summary replaces an earlier error message.
    for (CheckBox field : fields) field.setOnCheckedChangeListener((button, checked) -> {
      changed[0] = false;
      update.run();
    });
    for (CheckBox attachment : attachments) attachment.setOnCheckedChangeListener((button, checked) -> {
      changed[0] = false;
      update.run();
    });
    includeBody.setOnCheckedChangeListener((button, checked) -> {
      changed[0] = false;
      update.run();
    });
    manifest.setOnCheckedChangeListener((button, checked) -> {
      changed[0] = false;
      update.run();
    });
    format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // A format change only reruns update and leaves changed as it is.
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { update.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });

    String[] shortcutNames = {"仅正文", "仅附件", "全选", "清空", "选择图片", "选择视频", "选择文档", "选择其他"};
    for (String name : shortcutNames) {
      Button button = new Button(activity);
      button.setText(name);
      shortcuts.addView(button);
      button.setOnClickListener(view -> {
        if (completed[0]) return;
        // "选择…" buttons only add attachments; for example, "选择图片" minus its two-character prefix
        // gives category "图片". Other attachments stay as they were.
        if (name.startsWith("选择")) {
          String category = name.substring(2);
          for (CheckBox attachment : attachments) {
            if (category.equals(((JSONObject) attachment.getTag()).optString("category"))) attachment.setChecked(true);
          }
        } else {
          // The other four buttons reset everything: body and all fields follow "仅正文"/"全选",
          // attachments follow "仅附件"/"全选", and the manifest is always cleared.
          includeBody.setChecked(name.equals("仅正文") || name.equals("全选"));
          for (CheckBox field : fields) field.setChecked(includeBody.isChecked());
          for (CheckBox attachment : attachments) attachment.setChecked(name.equals("仅附件") || name.equals("全选"));
          manifest.setChecked(false);
        }
        // setChecked fires the listeners only on a real change, so this call refreshes the state
        // even when nothing flipped.
        update.run();
      });
    }
    // While a request is active, cancel only signals the token and the dialog stays open until
    // reset runs. Otherwise it closes the dialog.
    cancel.setOnClickListener(view -> {
      Transport.RequestCancellation active = cancellationHolder[0];
      if (active != null) {
        active.cancel();
        status.setText("正在取消生成，请等待确认。");
      } else {
        dialog.dismiss();
      }
    });
    // Closing the dialog by any route signals any request still held in the holder.
    dialog.setOnDismissListener(dismissed -> {
      Transport.RequestCancellation active = cancellationHolder[0];
      if (active != null) active.cancel();
    });
    ok.setOnClickListener(view -> {
      if (completed[0] || activity.busy) return;
      try {
        ArrayList<String> selectedFields = new ArrayList<>();
        ArrayList<String> selectedAttachments = new ArrayList<>();
        if (includeBody.isChecked()) {
          for (CheckBox field : fields) {
            // getString throws on a missing key, which the outer catch reports as "未生成".
            if (field.isChecked()) selectedFields.add(((JSONObject) field.getTag()).getString("key"));
          }
        }
        for (CheckBox attachment : attachments) {
          if (attachment.isChecked()) selectedAttachments.add(((JSONObject) attachment.getTag()).getString("id"));
        }
        // The format is null when the body is excluded; spinner position 1 is PDF and any other
        // position is Word.
        String selectedFormat = !includeBody.isChecked() ? null : (format.getSelectedItemPosition() == 1 ? "pdf" : "docx");
        JSONObject selection = DiaryNativeData.choice(plan, selectedFormat, selectedFields, selectedAttachments, manifest.isChecked());
        // One file is produced only with no attachments and no manifest. Word with one attachment,
        // for example, gives "zip".
        boolean singleFile = (selectedAttachments.isEmpty() && !manifest.isChecked());
        String extension = singleFile ? (format.getSelectedItemPosition() == 1 ? "pdf" : "docx") : "zip";
        // Setting completed before the background work makes repeated taps and shortcut clicks
        // return early.
        completed[0] = true;
        Transport.RequestCancellation cancellation = new Transport.RequestCancellation();
        cancellationHolder[0] = cancellation;
        ok.setEnabled(false);
        status.setText("正在生成并核对所选内容…");
        // Only direct children are disabled, so the shortcut buttons inside their container stay
        // clickable but return early.
        for (int i = 0; i < layout.getChildCount(); i++) layout.getChildAt(i).setEnabled(false);
        // Reset returns early once the dialog is gone, as after a successful export, so a closed
        // dialog is not re-enabled.
        Runnable reset = () -> {
          cancellationHolder[0] = null;
          completed[0] = false;
          if (!dialog.isShowing()) return;
          for (int i = 0; i < layout.getChildCount(); i++) layout.getChildAt(i).setEnabled(true);
          update.run();
        };
        activity.run(() -> {
          try {
            byte[] data = activity.api.bytesExport("/api/projects/" + id + "/diary-export?" + query
                + "&selection=" + DiaryNativeData.enc(selection.toString()), cancellation);
            // The token is checked again after the bytes arrive and before they are stored on the
            // activity.
            cancellation.check();
            // The bytes and file name are kept on the activity for the SAVE request started below.
            activity.pendingDownload = data;
            activity.downloadName = "施工日志-选择导出." + extension;
            activity.runOnUiThread(() -> {
              dialog.dismiss();
              Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
              // The MIME type follows the extension chosen at confirm time.
              create.setType(extension.equals("zip") ? "application/zip"
                  : extension.equals("pdf") ? "application/pdf"
                  : "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
              create.addCategory(Intent.CATEGORY_OPENABLE);
              create.putExtra(Intent.EXTRA_TITLE, activity.downloadName);
              activity.startActivityForResult(create, MainActivity.SAVE);
              activity.message("导出包已生成并校验，请选择保存位置；尚未保存完成。");
            });
          } catch (Exception error) {
            activity.runOnUiThread(() -> {
              // Setting changed first means the reset posted afterwards by finally reruns update
              // without overwriting this message.
              changed[0] = true;
              status.setText(cancellation.cancelled() ? "已取消生成，未保存。" : "生成未完成：" + error.getMessage() + "；请刷新后核对版本。");
            });
          } finally {
            activity.runOnUiThread(reset);
          }
        });
      } catch (Exception error) {
        status.setText("未生成：" + error.getMessage());
      }
    });
    // The first run fills the status line and sets the confirm button, which is enabled by default
    // after show().
    update.run();
  }
}
