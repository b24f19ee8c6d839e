/*
 * Pulls plain text out of an Office Open XML zip by scanning its XML parts with regular
 * expressions rather than an XML parser. read picks the parts by extension and hands each one's
 * text to words or cells. part decompresses each part under a per-part cap and under a running
 * total that every part read in one call draws from. Slides and worksheets are listed by numbered,
 * sorted by the number in their names and headed in turn, and unescape resolves character
 * references in every extracted run.
 */
package com.pritavo.employee.v2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Plain text of a docx, xlsx or pptx for the in-app preview. Only the text parts are read; layout,
 * images and formulas are dropped. Decompressed reads are bounded against zip bombs.
 */
final class OfficePreviewText {
    /**
     * One part may decompress to at most 32 MiB, and all parts read in one call to 64 MiB
     * together; three 30 MiB sheets each pass the first check, but the third brings the total to
     * 90 MiB and fails.
     */
    private static final int PART_LIMIT = 32 * 1024 * 1024, TOTAL_LIMIT = 64 * 1024 * 1024;
    /**
     * Only the first alternative has a group, so words treats a null group 1 as a break: a tab for
     * <w:tab/>, a newline for a paragraph end or <w:br/>; runs with attributes such as xml:space
     * still match.
     */
    private static final Pattern WORD = Pattern.compile("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|</w:p>|<w:tab/>|<w:br/>");
    /**
     * Same shape as WORD but with no tab alternative, so every non-text match becomes a newline.
     */
    private static final Pattern SLIDE = Pattern.compile("<a:t>([^<]*)</a:t>|</a:p>|<a:br/>");
    /**
     * DOTALL keeps a multi-line <si> as one match, and the lazy body stops at its own </si>; items
     * are collected in order, which is what a t="s" cell's index counts.
     */
    private static final Pattern SHARED = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL);
    /**
     * Phonetic runs hold their own <t> elements, so they are cut out first to keep their text out
     * of the base string.
     */
    private static final Pattern PHONETIC = Pattern.compile("<rPh.*?</rPh>", Pattern.DOTALL);
    private static final Pattern TEXT = Pattern.compile("<t(?:\\s[^>]*)?>([^<]*)</t>");
    /**
     * Group 1 is the cell's attributes and group 2 its body, null for a self-closing cell; the
     * </row> alternative has no group, which cells reads as a row end.
     */
    private static final Pattern CELL = Pattern.compile("<c\\s([^>]*?)(?:/>|>(.*?)</c>)|</row>", Pattern.DOTALL);
    private static final Pattern VALUE = Pattern.compile("<v>([^<]*)</v>");
    private static final Pattern NUMBER = Pattern.compile("(\\d+)\\.xml$");

    private OfficePreviewText() { }

    /**
     * The extension is compared exactly, so "DOCX" falls through to the IllegalArgumentException;
     * the zip is closed by the try in every case.
     */
    static String read(File file, String extension) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            // A one-element array lets part subtract from a single total across all its calls.
            long[] budget = {TOTAL_LIMIT};
            StringBuilder out = new StringBuilder();
            if ("docx".equals(extension)) {
                words(part(zip, "word/document.xml", budget), WORD, out);
            } else if ("pptx".equals(extension)) {
                List<String> slides = numbered(zip, "ppt/slides/slide");
                for (int i = 0; i < slides.size(); i++) {
                    // Headings count positions in the sorted list, not the numbers in the names:
                    // slide1 and slide3 become headings 1 and 2.
                    out.append("【幻灯片 ").append(i + 1).append("】\n");
                    words(part(zip, slides.get(i), budget), SLIDE, out); out.append('\n');
                }
            } else if ("xlsx".equals(extension)) {
                List<String> shared = new ArrayList<>();
                // Without a shared-strings part the list stays empty, so every t="s" cell comes
                // out empty.
                ZipEntry strings = zip.getEntry("xl/sharedStrings.xml");
                if (strings != null) {
                    Matcher si = SHARED.matcher(PHONETIC.matcher(part(zip, strings.getName(), budget)).replaceAll(""));
                    // Rich-text items hold several runs, which are joined so that entry i stays
                    // the i-th <si>.
                    while (si.find()) { StringBuilder s = new StringBuilder(); Matcher t = TEXT.matcher(si.group(1)); while (t.find()) s.append(unescape(t.group(1))); shared.add(s.toString()); }
                }
                List<String> sheets = numbered(zip, "xl/worksheets/sheet");
                for (int i = 0; i < sheets.size(); i++) {
                    out.append("【工作表 ").append(i + 1).append("】\n");
                    cells(part(zip, sheets.get(i), budget), shared, out); out.append('\n');
                }
            } else throw new IllegalArgumentException("不支持预览此类文件：" + extension);
            // trim drops the newlines left after the last section.
            return out.toString().trim();
        }
    }

    /** Text runs become one string; each paragraph end becomes a line break. */
    private static void words(String xml, Pattern pattern, StringBuilder out) {
        Matcher m = pattern.matcher(xml);
        while (m.find()) {
            if (m.group(1) != null) out.append(unescape(m.group(1)));
            else out.append(m.group().startsWith("<w:tab") ? '\t' : '\n');
        }
    }

    /** One row per line, cells separated by tabs. Shared strings are looked up by index. */
    private static void cells(String xml, List<String> shared, StringBuilder out) {
        // first says whether the next cell needs a leading tab; it is reset at each row end.
        Matcher m = CELL.matcher(xml); boolean first = true;
        while (m.find()) {
            if (m.group(1) == null) { out.append('\n'); first = true; continue; }
            String attributes = m.group(1), body = m.group(2) == null ? "" : m.group(2), text;
            // Inline strings carry their text in <t> runs, not in <v>.
            if (attributes.contains("t=\"inlineStr\"")) {
                StringBuilder s = new StringBuilder(); Matcher t = TEXT.matcher(body); while (t.find()) s.append(unescape(t.group(1))); text = s.toString();
            } else {
                // Formulas are ignored; numbers, booleans and cached formula results show the raw
                // <v> text.
                Matcher v = VALUE.matcher(body); text = v.find() ? unescape(v.group(1)) : "";
                if (attributes.contains("t=\"s\"") && !text.isEmpty()) {
                    // For t="s" with <v>3</v> the cell shows shared.get(3); an index outside the
                    // list gives an empty cell.
                    int index = Integer.parseInt(text.trim());
                    text = index >= 0 && index < shared.size() ? shared.get(index) : "";
                }
            }
            // Cells go out in the order they appear, not by their r reference, so a row holding A1
            // and C1 gives two fields.
            if (!first) out.append('\t');
            out.append(text); first = false;
        }
    }

    /** Parts named prefix + number + ".xml", in numeric order (slide2 before slide10). */
    private static List<String> numbered(ZipFile zip, String prefix) {
        List<String> names = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        // The part after the prefix must be digits plus .xml, which keeps out names such as
        // slide1.xml.rels.
        while (entries.hasMoreElements()) { String name = entries.nextElement().getName(); if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+\\.xml")) names.add(name); }
        // Numeric order puts slide2 before slide10, where string order would not.
        names.sort((a, b) -> Long.compare(number(a), number(b)));
        return names;
    }

    private static long number(String name) {
        // The Long.MAX_VALUE fallback would sort a name without trailing digits last.
        Matcher m = NUMBER.matcher(name); return m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
    }

    /** Reads one part as UTF-8, stopping with an error past the per-part or total limit. */
    private static String part(ZipFile zip, String name, long[] budget) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new Exception("文件缺少正文内容，无法预览。");
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) > 0) {
                // The limits are checked after each chunk of up to 8192 bytes, so a part is
                // stopped within one buffer of the cap.
                bytes.write(buffer, 0, n); budget[0] -= n;
                if (bytes.size() > PART_LIMIT || budget[0] < 0) throw new Exception("文件解压后内容过大，无法在应用内预览，请下载原件查看。");
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String unescape(String text) {
        // A run without '&' is returned unchanged.
        if (text.indexOf('&') < 0) return text;
        StringBuilder out = new StringBuilder(); int i = 0;
        while (i < text.length()) {
            // The ';' is the next one after the '&', so in "a & b; c" the name is " b".
            int amp = text.indexOf('&', i), semi = amp < 0 ? -1 : text.indexOf(';', amp);
            if (amp < 0 || semi < 0) { out.append(text, i, text.length()); break; }
            out.append(text, i, amp); String name = text.substring(amp + 1, semi);
            switch (name) {
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                case "amp": out.append('&'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                default:
                    // "#65" and "#x41" both give 'A'; a name such as "nbsp" or " b" fails to
                    // parse, and an out-of-range code point is refused, so either way the text is
                    // kept as written.
                    try { out.appendCodePoint(name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1))); }
                    catch (RuntimeException e) { out.append('&').append(name).append(';'); }
            }
            i = semi + 1;
        }
        return out.toString();
    }
}
