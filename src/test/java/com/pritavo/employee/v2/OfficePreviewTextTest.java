/*
 * Builds small ZIP packages in a temporary folder and checks that OfficePreviewText.read turns
 * Word, Excel and PowerPoint parts into plain preview text. The zip helper writes each name and
 * content pair as one UTF-8 entry. Each test compares the whole returned string, so line breaks,
 * tabs and section headers must match exactly. The last test checks that a part which inflates too
 * far is refused.
 */
package com.pritavo.employee.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfficePreviewTextTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** parts: name, content, name, content, ... */
    private File zip(String... parts) throws Exception {
        // Each call gets a new empty file from the rule's folder, so tests never share an archive.
        File file = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are read in pairs stepping by two, so an odd count throws on parts[i + 1].
            for (int i = 0; i < parts.length; i += 2) {
                out.putNextEntry(new ZipEntry(parts[i])); out.write(parts[i + 1].getBytes(StandardCharsets.UTF_8)); out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void docxGivesParagraphsAsLines() throws Exception {
        // Two runs in one paragraph join with their preserved spaces, and a table cell's paragraph
        // becomes its own line with the entities decoded, giving "施工 日志 \nA & B <1>".
        File docx = zip("word/document.xml", "<w:document><w:body>"
            + "<w:p><w:r><w:t>施工</w:t></w:r><w:r><w:t xml:space=\"preserve\"> 日志 </w:t></w:r></w:p>"
            + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>A &amp; B &lt;1&gt;</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
            + "</w:body></w:document>");
        assertEquals("施工 日志 \nA & B <1>", OfficePreviewText.read(docx, "docx"));
    }

    @Test
    public void xlsxGivesRowsWithSharedInlineAndNumberCells() throws Exception {
        // Shared string 0 is one text and string 1 joins the runs 水 and 泥, with the phonetic rPh
        // text left out. The self-closed B2 cell still yields an empty column, so row 2 reads 水泥,
        // tab, tab, 12.5.
        File xlsx = zip(
            "xl/sharedStrings.xml", "<sst><si><t>名称</t></si><si><r><t>水</t></r><r><t>泥</t></r><rPh><t>x</t></rPh></si></sst>",
            "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"inlineStr\"><is><t>数量</t></is></c></row>"
                + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\" s=\"1\"/><c r=\"C2\"><v>12.5</v></c></row>"
                + "</sheetData></worksheet>");
        assertEquals("【工作表 1】\n名称\t数量\n水泥\t\t12.5", OfficePreviewText.read(xlsx, "xlsx"));
    }

    @Test
    public void pptxGivesSlidesInNumericOrder() throws Exception {
        // Slide 2 must come before slide 10 although the name "slide10" sorts first as text, and
        // the rels entry under _rels adds nothing.
        File pptx = zip(
            "ppt/slides/slide10.xml", "<p:sld><a:p><a:r><a:t>十</a:t></a:r></a:p></p:sld>",
            "ppt/slides/slide2.xml", "<p:sld><a:p><a:r><a:t>二</a:t></a:r></a:p></p:sld>",
            "ppt/slides/_rels/slide2.xml.rels", "<Relationships/>");
        assertEquals("【幻灯片 1】\n二\n\n【幻灯片 2】\n十", OfficePreviewText.read(pptx, "pptx"));
    }

    @Test
    public void oversizedPartIsRefused() throws Exception {
        // Thirty-three zero-filled blocks of 1 MiB make 33 MiB once inflated but compress to very
        // little. Only the inflated size can trip the limit, and the refusal message must contain
        // 过大.
        File bomb = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bomb))) {
            out.putNextEntry(new ZipEntry("word/document.xml")); byte[] block = new byte[1 << 20];
            for (int i = 0; i < 33; i++) out.write(block);
            out.closeEntry();
        }
        try { OfficePreviewText.read(bomb, "docx"); fail("read an oversized part"); }
        catch (Exception e) { assertTrue(e.getMessage().contains("过大")); }
    }
}
