/*
 * Renders a report into an A4 PDF held in memory: a cover page, a table of contents page, the
 * section tree with text, markdown nodes and base64 images, then a fixed italic notice. The table
 * of contents needs page numbers before the body is written, so calculatePageNumbers first lays
 * out every section in a throwaway document and records the page each heading lands on.
 * generateDocument then lays out the same sections a second time for real. Both passes use the
 * same page size, margins, fonts and processSection logic, so the recorded pages line up with the
 * final body once the cover and table of contents pages are counted.
 */
package kd.macc.iba.report.pdf;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.report.simpleDTO.ListItemNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.ParagraphDTO;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.simpleDTO.SectionDTO;
import kd.macc.iba.report.simpleDTO.TextNode;
import kd.macc.iba.report.simpleDTO.TextSegment;
import kd.macc.iba.report.simpleDTO.TocEntry;

public class PdfGeneratorService {

    private final Log logger = LogFactory.getLog(PdfGeneratorService.class);

    /**
     * Heading fonts keyed by section level 1 to 4, at 18, 16, 15 and 14 pt bold; processSection
     * falls back to the level 4 font for any other level.
     */
    private final Map<Integer, Font> chaperFontMap;

    /**
     * Shared by every font in the class; it is created once at class load, and a failure there
     * surfaces as a RuntimeException, so the class cannot initialise.
     */
    private static final BaseFont baseFront;

    static {
        try {
            baseFront = BaseFont.createFont("STSong-Light","UniGB-UCS2-H", BaseFont.EMBEDDED);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public PdfGeneratorService() {
        chaperFontMap = new HashMap<>(4);
        chaperFontMap.put(1, new Font(baseFront, 18f, Font.BOLD));
        chaperFontMap.put(2, new Font(baseFront, 16f, Font.BOLD));
        chaperFontMap.put(3, new Font(baseFront, 15f, Font.BOLD));
        chaperFontMap.put(4, new Font(baseFront, 14f, Font.BOLD));
    }

    // 页边距 (单位: PT)
    private final float CM_TO_PT = 28.346f;

    /**
     * 1 cm is 28.346 pt, so the top and bottom margins are 2.54 × 28.346 ≈ 72 pt and the side
     * margins are 3.18 × 28.346 ≈ 90.14 pt; on A4 (595 × 842 pt) this leaves about 414.72 × 698 pt
     * of usable area.
     */
    private final float marginTop = 2.54f * CM_TO_PT;
    private final float marginBottom = 2.54f * CM_TO_PT;
    private final float marginLeft = 3.18f * CM_TO_PT;
    private final float marginRight = 3.18f * CM_TO_PT;

    /**
     * Dry run of the body layout that only collects TOC entries, in pre-order (parent before
     * children); the PDF bytes are discarded and no header or footer event is attached.
     */
    public LinkedList<TocEntry> calculatePageNumbers(ReportData data) {
        LinkedList<TocEntry> tocEntries = new LinkedList<>();

        // 创建内存流，不输出到文件
        ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
        Document tempDoc = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);
        PdfWriter tempWriter = PdfWriter.getInstance(tempDoc, tempBaos);

        tempDoc.open();
        // 直接处理每个章节的内容，计算页码
        for (SectionDTO sectionDTO : data.getSections()) {
            processSection(tempDoc, sectionDTO, tempWriter, tocEntries);
        }

        // Closing ends the layout; the collected entries already hold their page numbers.
        tempDoc.close();
        return tocEntries;
    }

    /**
     * Builds the final PDF; the page event is registered before open so it covers every page,
     * including the cover.
     */
    public byte[] generateDocument(ReportData data) throws Exception {
        ByteArrayOutputStream finalBaos = new ByteArrayOutputStream();
        Document finalDoc = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);
        PdfWriter finalWriter = PdfWriter.getInstance(finalDoc, finalBaos);

        // 设置页眉页脚事件
        HeaderFooterEvent headerFooterEvent = new HeaderFooterEvent(data.getMainTitle());
        finalWriter.setPageEvent(headerFooterEvent);

        finalDoc.open();

        // 生成封面和目录
        generateCover(finalDoc, data.getMainTitle());
        // Forcing new pages makes the cover page 1 and starts the TOC on page 2; generateTOC counts
        // the TOC pages to offset the dry-run page numbers.
        finalDoc.newPage();

        generateTOC(finalDoc, data);
        finalDoc.newPage();

        // 生成正文内容
        for (SectionDTO sectionDTO : data.getSections()) {
            processSection(finalDoc, sectionDTO, finalWriter);
        }

        // 生成固定的内容
        createFixContent(finalDoc);
        // Close must come before toByteArray, or the stream would hold an incomplete PDF.
        finalDoc.close();
        return finalBaos.toByteArray();
    }

    /**
     * The title sits seven blank lines down; the organisation name is that of the current
     * request's org, loaded from the bos_org cache; the date is today's date in the server's
     * default zone.
     */
    private void generateCover(Document doc, String title) {
        Font coverFont = new Font(baseFront, 26, Font.BOLD);
        Paragraph cover = new Paragraph();
        cover.add(new Chunk("\n\n\n\n\n\n\n", coverFont));
        cover.add(new Chunk(title, coverFont));
        cover.setAlignment(Element.ALIGN_CENTER);
        cover.setSpacingAfter(100f);
        doc.add(cover);

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getOrgId(), "bos_org");
        Font metaFont = new Font(baseFront, 18);
        Paragraph creatorPara = new Paragraph(org.getString("name"), metaFont);
        creatorPara.setAlignment(Element.ALIGN_CENTER);
        creatorPara.setSpacingAfter(200);
        doc.add(creatorPara);

        Font dateFont = new Font(baseFront, 12);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        // 获取当前日期
        String date = LocalDate.now().format(formatter);
        Paragraph datePara = new Paragraph();
        datePara.add(new Chunk("\n\n\n\n\n\n\n",dateFont));
        datePara.add(new Chunk(date,dateFont));
        datePara.setAlignment(Element.ALIGN_CENTER);
        doc.add(datePara);
    }

    /**
     * Lays out the title, then a borderless two-column table with the title and dots on the left
     * and the page number on the right; calling calculatePageNumbers here means the body is laid
     * out twice per document.
     */
    private void generateTOC(Document doc, ReportData data) {
        Font tocFont = new Font(baseFront, 26, Font.BOLD);
        Paragraph tocTitle = new Paragraph();
        tocTitle.add(new Chunk("\n", tocFont));
        tocTitle.add(new Chunk("目录", tocFont));
        tocTitle.add(new Chunk("\n\n", tocFont));
        tocTitle.setAlignment(Element.ALIGN_CENTER);
        doc.add(tocTitle);

        PdfPTable tocTable = new PdfPTable(2);
        // 获取总宽度并计算列宽
        float pageWidth = PageSize.A4.getWidth() - doc.leftMargin() - doc.rightMargin();
        tocTable.setTotalWidth(pageWidth);
        tocTable.setLockedWidth(true);
        // setWidths takes relative widths; with a usable width of about 414.72 pt the columns come
        // to roughly 394.72 and 20 pt.
        float[] columnWidths = new float[]{pageWidth - 20f, 20f}; // 标题列宽度和页码列宽度
        tocTable.setWidths(columnWidths);
        // 不显示边框
        tocTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        // 计算全部的目录
        LinkedList<TocEntry> tocEntries = this.calculatePageNumbers(data);
        // 生成目录
        Font entryFont = new Font(baseFront, 12);
        int frontPages = 1 + countTocPages(tocTitle, columnWidths, entryFont, tocEntries);
        for (TocEntry toc : tocEntries) {
            processTOC(doc, entryFont, tocTable, toc, frontPages);
        }
        doc.add(tocTable);
    }

    /**
     * Lays out the table of contents in a throwaway document and returns how many pages it needs.
     */
    private int countTocPages(Paragraph tocTitle, float[] columnWidths, Font font, LinkedList<TocEntry> tocEntries) {
        Document tempDoc = new Document(PageSize.A4, marginLeft, marginRight, marginTop, marginBottom);
        PdfWriter tempWriter = PdfWriter.getInstance(tempDoc, new ByteArrayOutputStream());
        tempDoc.open();
        tempDoc.add(tocTitle);
        PdfPTable tempTable = new PdfPTable(2);
        tempTable.setTotalWidth(columnWidths[0] + columnWidths[1]);
        tempTable.setLockedWidth(true);
        tempTable.setWidths(columnWidths);
        tempTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        for (TocEntry toc : tocEntries) {
            processTOC(tempDoc, font, tempTable, toc);
        }
        tempDoc.add(tempTable);
        int pages = tempWriter.getCurrentPageNumber();
        tempDoc.close();
        return pages;
    }


    /**
     * Fills one table row from one entry; the dot leader is sized by measuring the title in the
     * entry font.
     */
    private void processTOC(Document doc, Font font, PdfPTable tocTable, TocEntry toc) {
        processTOC(doc, font, tocTable, toc, 2);
    }

    private void processTOC(Document doc, Font font, PdfPTable tocTable, TocEntry toc, int frontPages) {
        // Dry-run page 1 becomes the first page after the cover and the TOC pages.
        int actualPage = toc.getPageNumber() + frontPages;
        float indent = 10f * toc.getLevel(); // 缩进
        // 计算实际占用宽度
        float textWidth = font.getBaseFont().getWidthPoint(toc.getTitle(), font.getSize());
        // 计算虚线区可用宽度
        float availableWidth = PageSize.A4.getWidth() - doc.leftMargin() - doc.rightMargin() - 30f - indent - textWidth;
        // 计算虚线数量
        float dotWidth = font.getBaseFont().getWidthPoint(".", font.getSize());
        // Floored count of whole dots that fit; titles too wide for the line get zero dots instead
        // of a negative count.
        int dotCount = Math.max(0, (int) (availableWidth / dotWidth));
        // A char array of n zero chars becomes n dots after the replace.
        String titleWithDots = toc.getTitle() + "  " + new String(new char[dotCount]).replace("\0", ".");

        PdfPCell cellTitle = new PdfPCell(new Paragraph(titleWithDots, font));
        cellTitle.setBorder(PdfPCell.NO_BORDER);
        cellTitle.setIndent(indent); // 设置缩进
        cellTitle.setHorizontalAlignment(Element.ALIGN_BASELINE);
        cellTitle.setMinimumHeight(20f); // 设置行高
        tocTable.addCell(cellTitle);
        PdfPCell cellPage = new PdfPCell(new Paragraph(String.valueOf(actualPage), font));
        cellPage.setBorder(PdfPCell.NO_BORDER);
        cellPage.setHorizontalAlignment(Element.ALIGN_RIGHT); // 页码右对齐
        cellPage.setMinimumHeight(20f); // 设置行高
        tocTable.addCell(cellPage);
    }

    /**
     * Final-pass overload; passing null tells the four-argument version not to record TOC entries.
     */
    private void processSection(Document doc, SectionDTO sectionDTO, PdfWriter writer) {
        this.processSection(doc, sectionDTO, writer, null);
    }

    /**
     * Writes one section and then recurses into its children depth-first, so subsections follow
     * their parent's own content in the output.
     */
    private void processSection(Document doc, SectionDTO sectionDTO, PdfWriter writer, LinkedList<TocEntry> tocEntries) {
        Font chapterFont = chaperFontMap.get(4);
        if (chaperFontMap.containsKey(sectionDTO.getLevel())) {
            chapterFont = chaperFontMap.get(sectionDTO.getLevel());
        }
        Font contentFont = new Font(baseFront, 12);
        Font boldFont = new Font(contentFont.getBaseFont(), 12, Font.BOLD); // 加粗字体

        String bookmarkId = sectionDTO.getBookmarkId();

        // 创建锚点目标
        Anchor target = new Anchor();
        target.setName(bookmarkId);
        doc.add(target);

        // 创建可点击标题
        Anchor linkAnchor = new Anchor(sectionDTO.getTitle().trim(), chapterFont);
        linkAnchor.setReference("#" + bookmarkId);

        // 创建章节标题段落
        Paragraph chapterTitle = new Paragraph();
        chapterTitle.add(linkAnchor);

        // 设置段落间距
        chapterTitle.setSpacingBefore(10f);
        chapterTitle.setSpacingAfter(10f);

        // 创建章节对象
        Chapter chapter = new Chapter(chapterTitle, sectionDTO.getLevel());
        chapter.setTriggerNewPage(false); // 禁止自动换页
        chapter.setNumberDepth(0);

        // 直接添加到文档（不需要额外段落包裹）
        doc.add(chapter);

        // Only levels below 3 reach the TOC; the page is read after the heading is added, so it is
        // the page the heading was placed on.
        if (tocEntries != null) {
            // 保存目录条目
            if (sectionDTO.getLevel() < 3) {
                TocEntry toc = new TocEntry(sectionDTO.getTitle(), sectionDTO.getBookmarkId(), sectionDTO.getLevel(), writer.getCurrentPageNumber());
                tocEntries.add(toc);
            }
        }
        // 添加章节内容
        for (ParagraphDTO p : sectionDTO.getParagraphs()) {
            // Any type other than "text", matched without regard to case, is taken as a base64
            // image.
            if ("text".equalsIgnoreCase(p.getType())) {
                Paragraph content = new Paragraph(p.getContent(), contentFont);
                content.setAlignment(Element.ALIGN_JUSTIFIED); // 设置两端对齐
                content.setFirstLineIndent(18);               // 首行缩进
                content.setMultipliedLeading(1.5f);           // 1.5倍行距
                doc.add(content);
            } else {
                // A bad image is logged and skipped so the rest of the document still renders.
                try {
                    this.addImage(doc, p.getContent());
                } catch (Exception e) {
                    // 图片添加失败，记录日志
                    logger.error("WordServiceHelper - fail to add image", e);
                }
            }
        }
        // Markdown nodes are written after the plain paragraphs; node types other than TextNode
        // and ListItemNode produce nothing.
        for (MdBaseNode node : sectionDTO.getMarkdownNodes()) {
            if (node instanceof TextNode) {
                String text = ((TextNode) node).getContent();
                Paragraph content = new Paragraph(text, contentFont);
                content.setAlignment(Element.ALIGN_JUSTIFIED); // 设置两端对齐
                content.setFirstLineIndent(18);               // 首行缩进
                content.setMultipliedLeading(1.5f);           // 1.5倍行距
                doc.add(content);
            } else if (node instanceof ListItemNode) {
                ListItemNode item = (ListItemNode) node;
                Paragraph paragraph = new Paragraph();
                paragraph.setFirstLineIndent(18);
                paragraph.setMultipliedLeading(1.5f);
                Chunk bullet = new Chunk("• ", boldFont); // 使用加粗字体
                // A bullet is added only for items starting with "-"; items with any other start
                // symbol keep just the first-line indent.
                if ("-".equals(item.getStartSymbol())) {
                    paragraph.add(bullet);
                }
                for (int i = 0; i < item.getSegments().size(); i++) {
                    TextSegment segment = item.getSegments().get(i);
                    Chunk chunk = null;
                    if (segment.isBold()) {
                        chunk = new Chunk(segment.getContent(), boldFont); // 使用加粗字体
                    } else {
                        chunk = new Chunk(segment.getContent(), contentFont); // 普通字体
                    }
                    paragraph.add(chunk);
                }
                doc.add(paragraph);
            }
        }
        // 递归处理子节点
        for (SectionDTO subNode : sectionDTO.getChildren()) {
            processSection(doc, subNode, writer, tocEntries);
        }
    }

    /**
     * An empty string is logged and ignored; otherwise whitespace is stripped and, when a comma is
     * present, only the text between the first and second comma is decoded, which drops a prefix
     * such as a data URI header.
     */
    private void addImage(Document document, String base64Image) throws IOException {
        if (StringUtils.isEmpty(base64Image)) {
            logger.error("image is empty");
            return;
        }
        String base64Clean = base64Image.replaceAll("\\s+", "");
        String imageData = base64Clean.contains(",")
                ? base64Clean.split(",")[1]
                : base64Clean;

        // 解码并创建输入流
        byte[] imageBytes = Base64.getDecoder().decode(imageData);
        // Decoded only to get the pixel size; the PDF image itself is built from the same bytes by
        // Image.getInstance.
        BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
        float usableWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
        float usableHeight = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();

        // 生成 iText Image 对象
        Image image = Image.getInstance(imageBytes);
        // Images that fit inside the usable area stay at their pixel size; larger ones are fitted to
        // the usable area with the aspect ratio kept, so 800 × 600 becomes about 414.72 × 311.04
        // pt.
        if (usableWidth > bufferedImage.getWidth() && usableHeight > bufferedImage.getHeight()) {
            image.scaleToFit(bufferedImage.getWidth(), bufferedImage.getHeight());
        } else {
            image.scaleToFit(usableWidth, usableHeight);
        }
        image.setAlignment(Element.ALIGN_CENTER);
        image.setSpacingBefore(40f);
        image.setSpacingAfter(40f);
        document.add(image);
    }

    // 生成固定的内容
    private void createFixContent(Document document) {
        Font contentFont = new Font(baseFront, 12, Font.ITALIC); // 斜体

        // 正文段落
        String text = "说明：AI生成的内容仅供参考，请结合您的经验使用。";
        Paragraph content = new Paragraph(text, contentFont);
        content.setAlignment(Element.ALIGN_JUSTIFIED);
        content.setSpacingBefore(10f);
        content.setMultipliedLeading(1.5f);
        document.add(content);

    }

}
