/*
 * Tests turning a chat answer into a report. The JSON built by report() goes through
 * ChatReportDownloadAction for docx and pdf, ReportParser.parseToSimpleDTO into sections,
 * MarkdownParser.parseContent into body nodes, and PdfGeneratorService into PDF bytes. The
 * download test shares state through several channels: DataStore.reset(), a kd.files system
 * property pointing at a temporary folder, the org id on the RequestContext, and a ChatSessions
 * listener. clean() clears the property and the context after each test. The results are read back
 * as Word paragraphs and tables with POI, as raw PDF page content with PdfReader, and as saved
 * report records.
 */
package kd.macc.iba.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;

import kd.ai.gai.ChatSessions;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.entity.IndexRptHistoryDto;
import kd.macc.iba.report.pdf.PdfGeneratorService;
import kd.macc.iba.report.simpleDTO.ListItemNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.simpleDTO.SectionDTO;
import kd.macc.iba.report.simpleDTO.TextNode;

class ReportTest {

    /**
     * One answer that holds each kind of node: a plain opening line, "##" and "###" headings, bold
     * runs, a three-line table and "-" items. The Word test expects "## 一、" to come out as "(一)"
     * and the "**" markers to be dropped from the text.
     */
    private static final String ANSWER = "2024年经营整体稳健。\n\n"
            + "## 一、收入分析\n营业收入**1200万元**。\n\n"
            + "| 指标 | 2024年 |\n| --- | --- |\n| 净利润 | 180万元 |\n\n"
            + "### 收入构成\n- 主营业务占比**92%**\n- 其他业务占比8%\n\n"
            + "## 二、风险提示\n- 应收账款周转变慢\n";

    /**
     * Builds the analysisParams JSON: report.type picks the file format, and report.data holds one
     * question and answer pair. The user value becomes the section title "一、2024年经营情况如何", as the
     * tests assert, and the robot value becomes its body.
     */
    private static String report(String type, String answer) {
        JSONObject robot = new JSONObject();
        robot.put("value", answer);
        JSONObject user = new JSONObject();
        user.put("value", "2024年经营情况如何");
        JSONObject item = new JSONObject();
        item.put("user", user);
        item.put("robot", robot);
        JSONObject report = new JSONObject();
        report.put("type", type);
        report.put("name", "经营分析报告");
        report.put("data", new JSONArray(List.of(item)));
        return new JSONObject(Map.of("report", report)).toJSONString();
    }

    /**
     * Without this, one test's file folder and org id would carry into the next test.
     */
    @AfterEach
    void clean() {
        System.clearProperty("kd.files");
        RequestContext.set(null);
    }

    // 10.1: each download pushes a loading card, then a card whose link leads to the stored file;
    // the Word file holds the headings, the list and the table rows, the PDF its cover, contents
    // and body pages; both are recorded in the report history.
    @Test
    void chatAnswerDownloadsAsWordAndPdf(@TempDir Path files) throws Exception {
        // Empties stored records, so the record and history counts below see only this test's
        // saves.
        DataStore.reset();
        // Generated files are stored under the JUnit temporary folder; the links pushed back are
        // resolved against it below.
        System.setProperty("kd.files", files.toString());
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "华东制造");
        SaveServiceHelper.save(new DynamicObject[]{org});
        RequestContext.get().setOrgId(org.getLong("id"));
        List<String> pushed = new ArrayList<>();
        // Every message pushed to session S10 lands in pushed; the finally block removes the
        // listener even when a download throws.
        ChatSessions.listen("S10", pushed::add);
        try {
            for (String type : new String[]{"docx", "pdf"}) {
                // A mutable copy of the input is passed in, and the action must hand back a map
                // equal to it.
                Map<String, String> input = new HashMap<>(Map.of("chatSessionId", "S10", "analysisParams", report(type, ANSWER)));
                assertEquals(input, new ChatReportDownloadAction().invokeAction("download", input));
            }
        } finally {
            ChatSessions.unlisten("S10");
        }

        // Each download pushes two messages, a loading card and then a result card, so index 1
        // holds the Word link and index 3 holds the PDF link.
        assertEquals(4, pushed.size());
        JSONObject loading = JSON.parseArray(pushed.get(0)).getJSONObject(0).getJSONObject("content");
        assertTrue(loading.getBooleanValue("loading"));
        // Links are absolute, starting with the client's full context path; cutting off its length
        // leaves a path relative to the files folder.
        String prefix = RequestContext.get().getClientFullContextPath();
        Path word = files.resolve(link(pushed.get(1)).substring(prefix.length()));
        Path pdf = files.resolve(link(pushed.get(3)).substring(prefix.length()));

        try (InputStream in = Files.newInputStream(word); XWPFDocument doc = new XWPFDocument(in)) {
            List<String> texts = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.toList());
            // Searching for the section title skips the cover and contents paragraphs, so only the
            // 12 paragraphs of the body are compared.
            int at = texts.indexOf("一、2024年经营情况如何");
            // The headings are numbered as "(一)", the "###" heading stays plain, bold markers
            // vanish, the table rows remain raw text lines and items lose their "-".
            assertEquals(List.of("一、2024年经营情况如何", "2024年经营整体稳健。", "(一)收入分析", "营业收入1200万元。",
                    "| 指标 | 2024年 |", "| --- | --- |", "| 净利润 | 180万元 |", "收入构成", "主营业务占比92%", "其他业务占比8%",
                    "(二)风险提示", "应收账款周转变慢"), texts.subList(at, at + 12));
            // The paragraph at at + 8 is "主营业务占比92%": it must carry a numbering id, and its run 1
            // ("92%") must be bold.
            XWPFParagraph item = doc.getParagraphs().get(at + 8);
            assertNotNull(item.getNumID());
            assertTrue(item.getRuns().get(1).isBold());
            // This contents row holds the indented heading with a trailing tab, then page 3.
            assertEquals(List.of("    (一)收入分析\t", "3"), doc.getTables().get(0).getRow(2).getTableCells().stream()
                    .map(cell -> cell.getText()).collect(Collectors.toList()));
            // each section's bullet definition has an id of its own; the contents table one layout
            List<BigInteger> bullets = doc.getNumbering().getAbstractNums().stream()
                    .map(num -> num.getCTAbstractNum().getAbstractNumId()).collect(Collectors.toList());
            // A repeated id collapses in the HashSet, so the sizes differ; the list is printed on
            // failure.
            assertEquals(bullets.size(), new HashSet<>(bullets).size(), bullets.toString());
            // Splitting on "tblLayout " gives one more piece than there are occurrences, so
            // exactly one layout element is required.
            assertEquals(1, doc.getTables().get(0).getCTTbl().getTblPr().xmlText().split("tblLayout ").length - 1);
        }
        byte[] pdfBytes = Files.readAllBytes(pdf);
        assertEquals(3, new PdfReader(pdfBytes).getNumberOfPages());

        // Records are sorted by file extension, one per download.
        assertEquals(List.of("docx", "pdf"), QueryServiceHelper.query("iba_reportrecords", "fileext", null, "fileext")
                .stream().map(r -> r.getString("fileext")).collect(Collectors.toList()));
        List<IndexRptHistoryDto> history = IndexRptHistoryHelper.queryRptHistory();
        assertEquals(2, history.size());
        for (IndexRptHistoryDto dto : history) {
            assertTrue(Files.exists(files.resolve(dto.getUrl().substring(prefix.length()))), dto.getUrl());
        }
    }

    // Contents longer than a page push the body back: an entry names the page its heading is on.
    @Test
    void contentsOverTwoPagesCountInThePageNumbers() throws Exception {
        // kd.files is not set here, because generateDocument is called directly and only its bytes
        // are read.
        DataStore.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "华东制造");
        SaveServiceHelper.save(new DynamicObject[]{org});
        RequestContext.get().setOrgId(org.getLong("id"));
        // The report starts with one pair; the loop adds Q1 to Q39, giving 40 sections, enough for
        // the contents to run over pages 2 and 3.
        JSONObject report = JSON.parseObject(report("pdf", "A")).getJSONObject("report");
        for (int i = 1; i < 40; i++) {
            report.getJSONArray("data").add(JSON.parseObject("{'user': {'value': 'Q" + i + "'}, 'robot': {'value': 'A'}}"));
        }
        PdfReader reader = new PdfReader(new PdfGeneratorService().generateDocument(ReportParser.parseToSimpleDTO(report)));
        // the text is drawn in UCS-2: Q20's contents row, then its page number; the last page holding Q20 has its heading
        String q20 = "\0Q\0" + "2\0" + "0";
        // The regex matches the rest of Q20's shown string up to ")Tj", then the next string made
        // of zero-and-digit pairs, which is the page number. Pages 2 and 3 are joined because the
        // row may sit on either one.
        Matcher row = Pattern.compile(Pattern.quote(q20) + "[^)]*\\)Tj[^(]*\\(((?:\0[0-9])+)\\)Tj").matcher(content(reader, 2) + content(reader, 3));
        assertTrue(row.find());
        // The heading comes after the contents, so the last page whose content holds Q20 is the
        // page of its heading.
        int heading = reader.getNumberOfPages();
        while (!content(reader, heading).contains(q20)) {
            heading--;
        }
        // Dropping the zero bytes leaves the ASCII page number; for example "\01\02" becomes "12".
        assertEquals(String.valueOf(heading), row.group(1).replace("\0", ""));
    }

    private static String content(PdfReader reader, int page) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the zero bytes of UCS-2 text survive for the
        // regex.
        return new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1);
    }

    /**
     * Fails on the loading card; any other card must carry report.url.
     */
    private static String link(String message) {
        JSONObject content = JSON.parseArray(message).getJSONObject(0).getJSONObject("content");
        assertFalse(content.getBooleanValue("loading"));
        return content.getJSONObject("report").getString("url");
    }

    // Headings nest by their number of '#': a deeper one goes under the one before it, a shallower
    // one closes the deeper ones. Levels, bookmarks and indents follow the nesting; a "一、" prefix
    // becomes "(一)"; text before the first heading stays on the section.
    @Test
    void headingsNestIntoSections() {
        // The leading line comes before any heading; "# 一、A" is numbered, "### B1" follows "# B"
        // directly and "### A11" sits under "## A1".
        ReportData data = ReportParser.parseToSimpleDTO(JSON.parseObject(report("docx",
                "开头的话\n# 一、A\na 的正文\n## A1\n### A11\n# B\n### B1\nb1 的正文")).getJSONObject("report"));
        SectionDTO section = data.getSections().get(0);
        assertEquals("一、2024年经营情况如何", section.getTitle());
        assertEquals(List.of("开头的话"), texts(section.getMarkdownNodes()));

        SectionDTO a = section.getChildren().get(0);
        SectionDTO b = section.getChildren().get(1);
        assertEquals(2, section.getChildren().size());
        // Each level below the section adds four spaces: A at level 2 gets 4 and A11 at level 4
        // gets 12.
        assertEquals("    (一)A", a.getTitle());
        assertEquals(List.of("a 的正文"), texts(a.getMarkdownNodes()));
        SectionDTO a11 = a.getChildren().get(0).getChildren().get(0);
        assertEquals("            A11", a11.getTitle());
        assertEquals(4, a11.getLevel());
        // The bookmark path lists the 1-based position at each level: section 1, child 1 (A),
        // child 1 (A1), child 1 (A11).
        assertEquals("section_1_1_1_1", a11.getBookmarkId());
        assertEquals("    B", b.getTitle());
        // B1 skips a level yet still becomes B's first child, so its path is 1, 2, 1.
        assertEquals("section_1_2_1", b.getChildren().get(0).getBookmarkId());
        assertEquals(List.of("b1 的正文"), texts(b.getChildren().get(0).getMarkdownNodes()));
    }

    // A body splits line by line: "-" lines are bulleted items, bold runs (** or __) split out of
    // any line holding an asterisk; table rows and other lines stay one text line each.
    @Test
    void bodyLinesBecomeItemsAndText() {
        // Two items, two plain table lines, a table row with a bold cell and a plain line.
        List<MdBaseNode> nodes = MarkdownParser.parseContent(
                "- 占比**92%**上升\n- __稳__定\n| 指标 | 值 |\n|---|---|\n| **利润** | 180 |\n普通一行");
        // "null[...]" shows that a line which only splits on bold becomes an item whose start
        // symbol is null, because texts() concatenates null as "null".
        assertEquals(List.of("-[占比, *92%, 上升]", "-[*稳, 定]", "| 指标 | 值 |", "|---|---|", "null[| , *利润,  | 180 |]", "普通一行"),
                texts(nodes));
    }

    // Text where too few lines look like Markdown is kept whole as one paragraph.
    @Test
    void plainAnswerStaysOneParagraph() {
        // Only one line of the four starts with "-", so the parser keeps the whole answer as a
        // paragraph.
        String answer = "净利润为180万元。\n同比增长20%。\n- 来源：财务报表\n主要来自主营业务。";
        SectionDTO section = ReportParser.parseToSimpleDTO(JSON.parseObject(report("pdf", answer)).getJSONObject("report"))
                .getSections().get(0);
        // The paragraph content equals the answer exactly, newlines included, and no child
        // sections are made.
        assertEquals(1, section.getParagraphs().size());
        assertEquals(answer, section.getParagraphs().get(0).getContent());
        assertTrue(section.getChildren().isEmpty());
    }

    /** A text node as its text; an item as its symbol and segments, a bold one marked with '*'. */
    private static List<String> texts(List<MdBaseNode> nodes) {
        // Any node that is not a TextNode is cast to ListItemNode.
        return nodes.stream().map(node -> node instanceof TextNode ? ((TextNode) node).getContent()
                : ((ListItemNode) node).getStartSymbol() + ((ListItemNode) node).getSegments().stream()
                        .map(s -> (s.isBold() ? "*" : "") + s.getContent()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}
