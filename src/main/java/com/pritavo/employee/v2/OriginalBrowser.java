/*
 * Shows a project's original files and its separately uploaded site media inside the app. show
 * groups the current project's "files" JSON into folder cards, and showFolder lists one group.
 * preview downloads a file through the activity's Transport, checks its size and hash, and hands
 * the bytes on the UI thread to an image, video, PDF, text, zip or office-text viewer. showMedia
 * reloads the project so that renderMedia and renderMediaCategory can list "现场影像资料" library
 * records by discipline; createMedia creates such a record and then opens the attachment picker.
 * All of these read and replace the shared activity.project, and the video, PDF and zip paths go
 * through temporary files in the cache directory.
 */
package com.pritavo.employee.v2;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static screen builders; the private constructor stops it from being instantiated.
 */
final class OriginalBrowser {
  private OriginalBrowser() {}

  /**
   * Rebuilds the content area as the root directory of the current project's files, with one card
   * for each folder key.
   */
  static void show(MainActivity activity) {
    activity.content.removeAllViews();
    activity.heading("项目原件", "项目部 → 专业大类 → 小项目。当前文件只属于所选项目；切换项目请点顶部项目名称。");
    if (activity.project == null) {
      activity.text("请先选择项目。");
      return;
    }
    // Joins the project's folderRoot with arrows, so ["A","B"] becomes "A → B"; an absent or empty
    // array falls back to the project name.
    JSONArray folderRoot = activity.project.optJSONArray("folderRoot");
    StringBuilder path = new StringBuilder();
    if (folderRoot != null) {
      for (int i = 0; i < folderRoot.length(); i++) {
        if (i > 0) path.append(" → ");
        path.append(folderRoot.optString(i));
      }
    }
    activity.text("当前位置：" + (path.length() > 0 ? path.toString() : activity.project.optString("name")));
    JSONArray files = activity.project.optJSONArray("files");
    if (files == null || files.length() == 0) {
      activity.text("此项目暂无当前账号可查看的原件。");
      activity.button(activity.content, "返回项目", () -> MobileFullBusiness.showProjectBoard(activity));
      return;
    }
    // A LinkedHashMap keeps folders in the order they are first met in the files array, so the
    // cards follow that order.
    LinkedHashMap<String, ArrayList<JSONObject>> groups = new LinkedHashMap<>();
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.optJSONObject(i);
      if (file == null) continue;
      JSONArray paths = file.optJSONArray("folderPaths");
      // A file with no folderPaths still appears, under the unclassified key.
      if (paths == null || paths.length() == 0) {
        groups.computeIfAbsent("未分类原件", ignored -> new ArrayList<>()).add(file);
        continue;
      }
      // A file with several paths is added to each matching folder; the contains check stops the
      // same object from being listed twice when two of its paths join to the same key.
      for (int j = 0; j < paths.length(); j++) {
        JSONArray filePath = paths.optJSONArray(j);
        // Construction logs and site media have their own sections.
        if (filePath != null && (filePath.optString(0).equals("施工日志") || filePath.optString(0).equals("现场影像资料"))) continue;
        // Joins one path with " / ", so ["土建","图纸"] gives "土建 / 图纸"; a null path leaves this empty
        // and the file goes to the unclassified key.
        StringBuilder fileFolder = new StringBuilder();
        if (filePath != null) for (int k = 0; k < filePath.length(); k++) { if (k > 0) fileFolder.append(" / "); fileFolder.append(filePath.optString(k)); }
        String key = fileFolder.length() == 0 ? "未分类原件" : fileFolder.toString();
        ArrayList<JSONObject> bucket = groups.computeIfAbsent(key, ignored -> new ArrayList<>());
        if (!bucket.contains(file)) bucket.add(file);
      }
    }
    // The map stays empty when no file landed in any group, for example when every path starts
    // with a construction-log or site-media root.
    if (groups.isEmpty()) activity.text("当前项目的可见文件都属于施工日志或现场影像，请到对应板块查看。");
    for (Map.Entry<String, ArrayList<JSONObject>> group : groups.entrySet()) {
      String folder = group.getKey();
      ArrayList<JSONObject> folderFiles = group.getValue();
      // The lambda captures this folder's list, so the folder screen shows the grouping made here
      // and not a fresh read of the project.
      activity.cardButton(folder, folderFiles.size() + " 份原件", () -> showFolder(activity, folder, folderFiles));
    }
    activity.button(activity.content, "返回项目", () -> MobileFullBusiness.showProjectBoard(activity));
  }

  /**
   * Lists each file twice: as a card that previews it in the app and as a separate download
   * button. The size is shown in KB with one decimal, so 1536 bytes reads "1.5 KB".
   */
  private static void showFolder(MainActivity activity, String title, ArrayList<JSONObject> folderFiles) {
    activity.content.removeAllViews();
    activity.heading(title, "点击文件直接在应用内查看；下载另存是单独操作。");
    for (JSONObject file : folderFiles) {
      String name = file.optString("name");
      activity.cardButton(name, String.format(Locale.ROOT, "%.1f KB", file.optLong("size") / 1024.0), () -> preview(activity, file));
      activity.button(activity.content, "下载原件 · " + name, () -> activity.download(file));
    }
    // Going back calls show again, which regroups from whatever activity.project holds at that
    // moment.
    activity.button(activity.content, "返回原件目录", () -> show(activity));
  }

  /**
   * Runs the download and checks inside activity.run and then posts the display to the UI thread.
   * transport, projectId and userId are captured first so that the posted step can tell whether
   * the session moved on in the meantime.
   */
  static void preview(MainActivity activity, JSONObject file) {
    activity.run(() -> {
      if (activity.project == null) throw new Exception("项目已切换，请重新打开原件。");
      Transport transport = activity.api;
      String projectId = activity.project.getString("id");
      // With no signed-in user the id is empty, and any user signed in by display time will not
      // match it.
      String userId = activity.signedInUser == null ? "" : activity.signedInUser.optString("id");
      // The limit is 32 × 1024 × 1024 bytes and is checked against the declared size before
      // anything is fetched.
      if (file.optLong("size") > 33554432L) throw new Exception("原件超过手机端 32 MB 上限，请使用电脑端查看。");
      // Uses the file's own projectId when it has one, otherwise the current project's id.
      String downloadPath = file.optString("projectId", activity.project.getString("id"));
      byte[] bytes = transport.bytes("/api/projects/" + downloadPath + "/files/" + file.getString("id") + "?inline=1", "GET", null);
      // getLong and getString throw when "size" or "hash" is missing, so such a file fails here
      // just like a mismatch does.
      if (bytes.length != file.getLong("size") || !Transport.hash(bytes).equals(file.getString("hash"))) throw new Exception("原件校验失败，未打开。");
      String name = file.optString("name");
      String extension = extension(name);
      // Office text is extracted here, before the UI step, because it goes through a temporary
      // file; other formats are left as raw bytes.
      String officeText = extension.matches("docx|xlsx|pptx") ? officeText(activity, bytes, extension) : null;
      activity.runOnUiThread(() -> {
        // Drop the result if the session, project or user changed while loading.
        if (activity.isFinishing() || activity.isDestroyed() || activity.api != transport || activity.project == null || !projectId.equals(activity.project.optString("id"))
            || activity.signedInUser == null || !userId.equals(activity.signedInUser.optString("id"))) return;
        // Office documents open in the text viewer with the simplified-layout note.
        if (officeText != null) text(activity, name, officeText, true);
        else showPreview(activity, file, bytes, name);
      });
    });
  }

  /**
   * Returns the text after the last dot, in lower case, so "Plan.PDF" gives "pdf" and "a.tar.gz"
   * gives "gz"; a name with no dot gives an empty string.
   */
  private static String extension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /**
   * Each matches call tests the whole extension. Any exception thrown by a viewer turns into a
   * dialog that still offers to save the original.
   */
  private static void showPreview(MainActivity activity, JSONObject file, byte[] bytes, String name) {
    String extension = extension(name);
    try {
      if (extension.matches("jpg|jpeg|png|webp|gif|heic")) image(activity, name, bytes);
      else if (extension.matches("mp4|webm|mov|3gp")) video(activity, name, bytes, extension);
      else if ("pdf".equals(extension)) pdf(activity, name, bytes);
      else if (extension.matches("txt|csv|json|xml|md|log|html|htm")) text(activity, name, new String(bytes, StandardCharsets.UTF_8), false);
      else if ("zip".equals(extension)) text(activity, name, zipList(activity, bytes), true);
      else new AlertDialog.Builder(activity).setTitle(name).setMessage("此格式目前不能在应用内预览。原件已校验，可按业务权限另存后查看。")
          .setPositiveButton("另存原件", (d, w) -> activity.download(file)).setNegativeButton("关闭", null).show();
    } catch (Exception error) {
      // Falls back to a generic message when the exception has none.
      new AlertDialog.Builder(activity).setTitle("预览未完成").setMessage(error.getMessage() == null ? "文件内容无法预览" : error.getMessage())
          .setPositiveButton("另存原件", (d, w) -> activity.download(file)).setNegativeButton("关闭", null).show();
    }
  }

  /**
   * Uses the same image and video extension lists as showPreview.
   */
  static boolean media(String name) { return extension(name).matches("jpg|jpeg|png|webp|gif|heic|mp4|webm|mov|3gp"); }

  /**
   * Fetches the project again before rendering so the library list is current; the fetched object
   * replaces activity.project.
   */
  static void showMedia(MainActivity activity) {
    if (activity.project == null) { activity.message("请先登录并选择项目。"); return; }
    activity.run(() -> { activity.project = (JSONObject) activity.api.call("/api/projects/" + activity.project.getString("id"), null); activity.runOnUiThread(() -> renderMedia(activity)); });
  }

  /**
   * Returns a new array holding only the library items whose domain is site media; it is empty
   * when the library is absent.
   */
  private static JSONArray independentMedia(MainActivity activity) {
    JSONArray source = activity.project.optJSONObject("data").optJSONArray("library");
    JSONArray out = new JSONArray();
    for (int i = 0; source != null && i < source.length(); i++) {
      JSONObject item = source.optJSONObject(i);
      if (item != null && "现场影像资料".equals(item.optString("domain"))) out.put(item);
    }
    return out;
  }

  /**
   * Always shows the four fixed disciplines. Each count adds up the file ids of every record in
   * that discipline, so records with 3 and 2 files show "5 份原件".
   */
  private static void renderMedia(MainActivity activity) {
    JSONArray media = independentMedia(activity);
    activity.content.removeAllViews();
    activity.heading("现场影像资料", "仅显示在此板块独立上传的照片和视频；施工日志的图片、视频只在对应日志下查看。");
    String[] disciplines = {"土建", "机电", "矿建", "通用"};
    for (String discipline : disciplines) {
      int count = 0;
      for (int i = 0; i < media.length(); i++) { JSONObject item = media.optJSONObject(i); if (item != null && discipline.equals(item.optString("discipline"))) count += item.optJSONArray("files") == null ? 0 : item.optJSONArray("files").length(); }
      activity.cardButton(discipline + " · 现场影像", count + " 份原件", () -> renderMediaCategory(activity, media, discipline));
    }
    activity.button(activity.content, "返回项目", () -> MobileFullBusiness.showProjectBoard(activity));
  }

  /**
   * For each record in the discipline this shows its name and creator and a deletion control. It
   * then looks each of the record's file ids up in the project's files; ids with no match get no
   * buttons.
   */
  private static void renderMediaCategory(MainActivity activity, JSONArray media, String discipline) {
    activity.content.removeAllViews();
    activity.heading("项目部 → " + discipline + " → 现场影像资料", "此处独立归档，不自动关联任何施工日志。");
    // Only users who pass hasRole for manager or executor get the upload button.
    if (activity.hasRole("manager", "executor")) activity.button(activity.content, "上传独立现场照片或视频", () -> createMedia(activity, discipline));
    activity.button(activity.content, "返回专业大类", () -> renderMedia(activity));
    JSONArray projectFiles = activity.project.optJSONArray("files");
    int shown = 0;
    for (int i = 0; i < media.length(); i++) {
      JSONObject item = media.optJSONObject(i);
      if (item == null || !discipline.equals(item.optString("discipline"))) continue;
      shown++;
      activity.text(item.optString("name") + " · " + item.optString("creatorName"));
      RecordDeletion.add(activity, activity.content, "library", item);
      JSONArray ids = item.optJSONArray("files");
      for (int j = 0; ids != null && j < ids.length(); j++) {
        for (int k = 0; projectFiles != null && k < projectFiles.length(); k++) {
          JSONObject file = projectFiles.optJSONObject(k);
          if (file != null && ids.optString(j).equals(file.optString("id"))) { activity.button(activity.content, "查看 · " + file.optString("name"), () -> preview(activity, file)); activity.button(activity.content, "下载原件 · " + file.optString("name"), () -> activity.download(file)); }
        }
      }
    }
    // shown counts records, not files, so a record with no matching files still prevents this
    // message.
    if (shown == 0) activity.text("本专业暂无独立上传的现场影像。");
  }

  /**
   * A blank name is rejected before any network call. The command sends the project's current
   * revision and a requestId, which is a random UUID stripped to 32 hex characters.
   */
  private static void createMedia(MainActivity activity, String discipline) {
    activity.input("上传独立现场影像", "影像资料名称", false, value -> {
      if (value.trim().isEmpty()) throw new Exception("请填写影像资料名称。");
      activity.run(() -> {
        String projectId = activity.project.getString("id");
        JSONObject result = (JSONObject) activity.api.call("/api/projects/" + projectId + "/command", new JSONObject().put("revision", activity.project.getInt("revision"))
            .put("requestId", UUID.randomUUID().toString().replace("-", "")).put("action", "library.create").put("payload", new JSONObject().put("name", value.trim()).put("discipline", discipline).put("domain", "现场影像资料").put("group", "现场影像").put("category", "照片或视频").put("fields", new JSONObject().put("内容说明", ""))));
        String recordId = result.optString("id");
        // Stops before the picker when no id comes back, because attachments need a record id to
        // attach to.
        if (recordId.isEmpty()) throw new Exception("影像记录已建立但未返回编号，请刷新核对后再上传。");
        // Reloads the project so that its revision and library include the new record before the
        // picker opens.
        activity.project = (JSONObject) activity.api.call("/api/projects/" + projectId, null);
        activity.runOnUiThread(() -> { activity.pickAttachment("library", recordId, "media"); activity.message("影像资料已建立，请选择照片或视频；取消选择后可在此记录继续上传。"); });
      });
    });
  }

  /**
   * VideoView plays from a path, so the bytes go to a temporary file that keeps the original
   * extension. Dismissing the dialog stops playback and deletes the file.
   */
  private static void video(MainActivity activity, String name, byte[] bytes, String extension) throws Exception {
    File temporary = File.createTempFile("original-", "." + extension, activity.getCacheDir());
    try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
    VideoView video = new VideoView(activity);
    video.setVideoPath(temporary.getAbsolutePath());
    MediaController controller = new MediaController(activity);
    controller.setAnchorView(video); video.setMediaController(controller);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(name).setView(video).setPositiveButton("关闭", null).create();
    dialog.setOnDismissListener(d -> { video.stopPlayback(); temporary.delete(); });
    dialog.show(); video.start();
  }

  /**
   * Wraps a view in a ScrollView so that tall content can scroll inside a dialog.
   */
  private static ScrollView scroll(MainActivity activity, View view) { ScrollView scroll = new ScrollView(activity); scroll.addView(view); return scroll; }

  /**
   * Decodes in two passes: the first reads only the dimensions. inSampleSize then doubles until
   * both sides fit within 2400, so 6000×4000 goes 1 → 2 (3000 is still too wide) → 4 (1500×1000).
   */
  private static void image(MainActivity activity, String name, byte[] bytes) throws Exception {
    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("图片内容无效");
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
    while (bounds.outWidth / options.inSampleSize > 2400 || bounds.outHeight / options.inSampleSize > 2400) options.inSampleSize *= 2;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (bitmap == null) throw new Exception("图片无法解码");
    ImageView view = new ImageView(activity); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    new AlertDialog.Builder(activity).setTitle(name).setView(scroll(activity, view)).setPositiveButton("关闭", null).show();
  }

  /**
   * PdfRenderer needs a seekable file descriptor, so the bytes are written to a temporary file
   * first.
   */
  private static void pdf(MainActivity activity, String name, byte[] bytes) throws Exception {
    File temporary = File.createTempFile("original-", ".pdf", activity.getCacheDir());
    try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
    PdfRenderer renderer;
    // A file the renderer rejects releases the descriptor and the temporary file before failing.
    try { renderer = new PdfRenderer(descriptor); } catch (Exception e) { descriptor.close(); temporary.delete(); throw e; }
    if (renderer.getPageCount() == 0) { renderer.close(); descriptor.close(); temporary.delete(); throw new Exception("PDF 没有可显示页面"); }
    LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
    TextView pageText = new TextView(activity); ImageView page = new ImageView(activity); page.setAdjustViewBounds(true);
    layout.addView(pageText); layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The page index sits in a one-element array so the button lambdas can change it.
    int[] current = {0};
    Runnable show = () -> {
      PdfRenderer.Page rendered = renderer.openPage(current[0]);
      try {
        // Shrinks the page to fit within 1800×2500 and never enlarges it: 612×792 keeps scale 1,
        // while 3600×2000 gets min(1, 0.5, 1.25) = 0.5 and becomes 1800×1000. The max(1, …) guards
        // avoid dividing by zero and creating a zero-size bitmap.
        double scale = Math.min(1, Math.min(1800.0 / Math.max(1, rendered.getWidth()), 2500.0 / Math.max(1, rendered.getHeight())));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1,(int)(rendered.getWidth()*scale)), Math.max(1,(int)(rendered.getHeight()*scale)), Bitmap.Config.ARGB_8888);
        // The bitmap is filled with white first so that pages with no background paint do not show
        // as transparent.
        bitmap.eraseColor(0xffffffff); rendered.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.setImageBitmap(bitmap); pageText.setText("第 " + (current[0]+1) + " / " + renderer.getPageCount() + " 页");
      } finally { rendered.close(); }
    };
    // A first page that fails to render or allocate releases everything, as the empty PDF does.
    try { show.run(); } catch (Throwable e) { renderer.close(); descriptor.close(); temporary.delete(); throw e; }
    // The paging buttons get null listeners here and real ones after show, because buttons exist
    // only once the dialog is shown, and the default handling would otherwise dismiss the dialog
    // on each click.
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(name).setView(scroll(activity, layout)).setNeutralButton("上一页", null).setPositiveButton("下一页", null).setNegativeButton("关闭", (d,w)->{}).create();
    // Dismissal closes the renderer, the descriptor and the temporary file; an error while closing
    // the descriptor must not stop the file from being deleted.
    dialog.setOnDismissListener(d -> { renderer.close(); try { descriptor.close(); } catch (Exception ignored) {} temporary.delete(); });
    dialog.show();
    // The previous-page button does nothing on the first page.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { if (current[0] > 0) { current[0]--; show.run(); } });
    // The next-page button does nothing on the last page.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { if (current[0] + 1 < renderer.getPageCount()) { current[0]++; show.run(); } });
  }

  /**
   * Cuts content at 600,000 characters and adds a notice. supported prefixes the note that layout
   * may be simplified.
   */
  private static void text(MainActivity activity, String name, String content, boolean supported) {
    TextView view = new TextView(activity);
    view.setText((supported ? "应用内内容预览；复杂排版与公式可能简化。\n\n" : "") + (content.length() > 600_000 ? content.substring(0, 600_000) + "\n\n内容较长，仅显示前 60 万字。" : content));
    view.setTextSize(15); view.setPadding(activity.dp(15),activity.dp(12),activity.dp(15),activity.dp(12)); view.setTextIsSelectable(true);
    new AlertDialog.Builder(activity).setTitle(name).setView(scroll(activity, view)).setPositiveButton("关闭", null).show();
  }

  /**
   * ZipFile reads from a file, so the bytes are copied to a temporary file; deleting it is the
   * caller's job.
   */
  private static File zipped(MainActivity activity, byte[] bytes) throws Exception {
    File temporary = File.createTempFile("original-", ".zip", activity.getCacheDir());
    try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
    return temporary;
  }

  /**
   * Lists at most 500 entry names and marks directories. Reaching a 501st entry adds the notice
   * and stops. The finally block deletes the temporary file even when opening the archive fails.
   */
  private static String zipList(MainActivity activity, byte[] bytes) throws Exception {
    File temporary = zipped(activity, bytes);
    try (ZipFile zip = new ZipFile(temporary)) {
      StringBuilder text = new StringBuilder("压缩包内文件：\n\n"); int count = 0;
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement(); if (++count > 500) { text.append("… 仅列出前 500 项"); break; }
        text.append(entry.isDirectory() ? "[目录] " : "• ").append(entry.getName()).append('\n');
      }
      return text.toString();
    } finally { temporary.delete(); }
  }

  /**
   * Hands the temporary copy to OfficePreviewText.read and deletes it afterwards, whether or not
   * reading succeeds.
   */
  private static String officeText(MainActivity activity, byte[] bytes, String extension) throws Exception {
    File temporary = zipped(activity, bytes);
    try { return OfficePreviewText.read(temporary, extension); } finally { temporary.delete(); }
  }

}
