/*
 * Builds a Word report from ReportData with Apache POI and returns the finished file as a byte
 * array. generateDocument drives one fixed sequence on a single XWPFDocument. It sets the page
 * size and margins, registers named styles, writes a cover page and adds an empty borderless table
 * for the table of contents. It then adds a shared header and footer, renders each section tree
 * recursively as headings, body text, bullet items and Base64 images, and ends with a disclaimer.
 * Only after all content exists is the contents table filled, with page numbers taken from
 * PdfGeneratorService. The section properties created first are reused by the header and footer
 * setup, and content paragraphs depend on the "Normal" and "TOC" style ids registered before them.
 */
package kd.macc.iba.report.word;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.report.DocumentGenerator;
import kd.macc.iba.report.pdf.PdfGeneratorService;
import kd.macc.iba.report.simpleDTO.ListItemNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.ParagraphDTO;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.simpleDTO.SectionDTO;
import kd.macc.iba.report.simpleDTO.TextNode;
import kd.macc.iba.report.simpleDTO.TextSegment;
import kd.macc.iba.report.simpleDTO.TocEntry;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabTlc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Implements the generator contract for ReportData; an instance holds only constants and a logger,
 * so it can build successive documents, each in its own XWPFDocument.
 */
public class WordGenerator implements DocumentGenerator<ReportData> {

    private final Log logger = LogFactory.getLog(WordGenerator.class);

    /**
     * Letter width in EMU at 914400 EMU per inch, which is 7772400.
     */
    private static final int PAGE_WIDTH_EMU = (int) (8.5 * 914400);

    /**
     * Letter height in EMU, 11 × 914400 = 10058400.
     */
    private static final int PAGE_HEIGHT_EMU = 11 * 914400;

    /**
     * Upper bound on an embedded image's width in EMU (6217920, which is 6.8 inches); addImage
     * scales larger images down to it.
     */
    private static final int AVAILABLE_WIDTH_EMU = 6217920;

    /**
     * Upper bound on an image's height in EMU (6035040, which is 6.6 inches), applied together
     * with the width cap so the aspect ratio is kept.
     */
    private static final int AVAILABLE_HEIGHT_EMU = 6035040;

    // 页面尺寸（Letter纸：12240x15840 Twips）
    private final int PAGE_WIDTH_TWIPS = 12240;    // 8.5英寸
    /**
     * The page size is in twips, at 1440 per inch, and is written into the section properties by
     * setDocumentProperties.
     */
    private final int PAGE_HEIGHT_TWIPS = 15840;   // 11英寸

    // 边距设置（单位：Twips）
    private final int MARGIN_TOP = 1440;       // 默认1英寸
    private final int MARGIN_BOTTOM = 1440;    // 默认1英寸
    /**
     * Left and right margins of 1800 twips leave 12240 − 3600 = 8640 twips of text width.
     */
    private final int MARGIN_LEFT = 1800;      // 稍左（总边距3240）
    private final int MARGIN_RIGHT = 1800;     // 稍右

    // 预计算行高（根据目录条目字体大小调整）
    private final float BASE_LINE_HEIGHT = 14.4f; // 12磅字号的估算行高

    /**
     * 生成 Word
     */
    @Override
    public byte[] generateDocument(ReportData reportData) throws IOException {
        // try-with-resources closes the document after its bytes are written; an IOException from
        // any step propagates to the caller.
        try (XWPFDocument document = new XWPFDocument()) {
            // 设置文档属性
            setDocumentProperties(document);
            // 添加样式定义
            createStyles(document);
            // 添加封面
            createCoverPage(document, reportData);
            // 添加目录
            createTOCPage(document);
            // 添加页眉
            createHeader(document, reportData);
            // 添加页脚
            createFooter(document);
            // 分页
            addPageBreak(document);
            // 解析 Markdown 并生成内容
            generateDocumentContent(document, reportData);

            // 添加附注内容
            createFixContent(document);

            // 填充目录
        	// 计算目录
            PdfGeneratorService pageService = new PdfGeneratorService();
            pageService.calculatePageNumbers(reportData);
            // 计算目录
            PdfGeneratorService ps = new PdfGeneratorService();
        	// Each returned entry supplies a title, a level and a page number; populateTOC adds
        	// two to every page number, so an entry computed at page 1 shows 3. The content starts
        	// after the cover page and the contents page.
        	LinkedList<TocEntry> tocEntries = ps.calculatePageNumbers(reportData);
            populateTOC(document, tocEntries);

            // The whole package is serialized into memory; the returned array is the complete
            // .docx file.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.write(outputStream);
            logger.info("WordServiceHelper - end to generate document");
            return outputStream.toByteArray();
        }
    }

    /**
     * 创建封面
     *
     * @param document
     * @param reportData
     */
    private void createCoverPage(XWPFDocument document, ReportData reportData) {
        // A leading empty paragraph with one 26pt carriage return pushes the title down from the
        // top margin.
        XWPFParagraph blankP = document.createParagraph();
        XWPFRun bRun = blankP.createRun();
        bRun.setFontSize(26);
        bRun.addCarriageReturn();

        // 主标题栏
        XWPFParagraph titlePara = document.createParagraph();
        titlePara.setAlignment(ParagraphAlignment.CENTER); // 居中
        // Spacing is in twentieths of a point, so 600 gives 30pt above and below the title.
        titlePara.setSpacingBefore(600);
        titlePara.setSpacingAfter(600);
        XWPFRun titleRun = titlePara.createRun();
        titleRun.setText(reportData.getMainTitle());
        titleRun.setBold(true);
        titleRun.setFontSize(26);
        titleRun.setFontFamily("黑体");
        // The two breaks inside the run add blank lines beneath the title within the same
        // paragraph.
        titleRun.addBreak();
        titleRun.addBreak();

        // 公司名称
        // 当前上下文企业
        DynamicObject org = BusinessDataServiceHelper
                .loadSingleFromCache(Long.valueOf(RequestContext.get().getOrgId()), "bos_org");

        // 公司名称栏
        XWPFParagraph companyPara = document.createParagraph();
        companyPara.setSpacingBefore(600);
        companyPara.setSpacingAfter(600);
        companyPara.setVerticalAlignment(TextAlignment.CENTER); // 居中对齐
        companyPara.setAlignment(ParagraphAlignment.CENTER); // 居中对齐
        XWPFRun companyRun = companyPara.createRun();
        // The company name comes from the bos_org record loaded from cache by the current
        // request's organization id.
        companyRun.setText(org.getString("name"));
        companyRun.setFontSize(18);
        companyRun.setFontFamily("黑体");
        companyRun.addBreak();
        companyRun.addBreak();
        companyRun.addBreak();
        companyRun.addBreak();

        // 获取当前日期
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        // This is today's date in the JVM default time zone, formatted with the year, month and
        // day characters of the pattern.
        String date = LocalDate.now().format(formatter);

        // 日期栏
        XWPFParagraph datePara = document.createParagraph();
        datePara.setSpacingBefore(600);
        datePara.setSpacingAfter(600);
        datePara.setAlignment(ParagraphAlignment.CENTER); // 居中
        XWPFRun dateRun = datePara.createRun();
        dateRun.setText(date);
        dateRun.setFontSize(12);
        dateRun.setFontFamily("黑体");
        // The page break placed inside the date run ends the cover page.
        dateRun.addBreak(BreakType.PAGE);
    }

    /**
     * 设置文档页面属性
     *
     * @param doc
     */
    private void setDocumentProperties(XWPFDocument doc) {
        // Page size and margins are written directly into the body's sectPr XML.
        CTDocument1 document = doc.getDocument();
        // 设置页面尺寸
        CTSectPr sectPr = document.getBody().addNewSectPr();
        CTPageSz pageSz = sectPr.addNewPgSz();
        pageSz.setW(BigInteger.valueOf(PAGE_WIDTH_TWIPS));
        pageSz.setH(BigInteger.valueOf(PAGE_HEIGHT_TWIPS));
        // 设置边距
        CTPageMar pageMar = sectPr.addNewPgMar();
        pageMar.setTop(BigInteger.valueOf(MARGIN_TOP));
        pageMar.setBottom(BigInteger.valueOf(MARGIN_BOTTOM));
        pageMar.setLeft(BigInteger.valueOf(MARGIN_LEFT));
        pageMar.setRight(BigInteger.valueOf(MARGIN_RIGHT));
    }

    /**
     * 创建目录
     *
     * @param doc Word文档对象
     */
    private void createTOCPage(XWPFDocument doc) {
        // 添加标题
        XWPFParagraph titlePara = doc.createParagraph();
        titlePara.setAlignment(ParagraphAlignment.CENTER);
        // A value of zero with AT_LEAST lets the line height follow the 26pt title font.
        titlePara.setSpacingBetween(0, LineSpacingRule.AT_LEAST);
        XWPFRun titleRun = titlePara.createRun();
        titleRun.setText("目录");
        titleRun.setBold(true);
        titleRun.setFontFamily("黑体");
        titleRun.setFontSize(26); // 一号字体

        // 创建目录表格
        XWPFTable tocTable = doc.createTable();
        tocTable.setWidth("100%");
        // Besides removing all borders, this also gives the table a fixed layout.
        hideTableBorders(tocTable); // 隐藏表格边框
    }

    /**
     * 添加分页符
     *
     * @param doc
     */
    private void addPageBreak(XWPFDocument doc) {
        XWPFParagraph para = doc.createParagraph();
        // The paragraph holds a single run that contains only the page break.
        para.createRun().addBreak(BreakType.PAGE);
    }

    /**
     * 生成文档内容
     *
     * @param doc
     * @param dto
     */
    private void generateDocumentContent(XWPFDocument doc, ReportData dto) {
    	// 遍历每个部分
    	for (SectionDTO sectionDTO : dto.getSections()) {
    		// 处理部分内容
    		processSection(doc, sectionDTO);
        }
    }

    /**
     * 处理部分内容
     *
     * @param doc
     * @param sectionDTO
     */
    private void processSection(XWPFDocument doc, SectionDTO sectionDTO) {
    	// Sections render depth-first: the heading, the typed paragraphs, a bullet definition, the
    	// markdown nodes, then the children recursively. A child's heading therefore follows all
    	// of its parent's content.
    	addChapter(doc, sectionDTO.getTitle(), sectionDTO.getLevel());
    	// The counter is local to this call, so image names restart at image1.png in every
    	// section; it advances only after a successful insert.
    	int imageIndex = 1;
    	for (ParagraphDTO p : sectionDTO.getParagraphs()) {
    		// Any type other than "text", compared case-insensitively and including null, is
    		// treated as Base64 image data.
    		if ("text".equalsIgnoreCase(p.getType())) {
    			XWPFParagraph contentPara = doc.createParagraph();
    			contentPara.setAlignment(ParagraphAlignment.BOTH); // 两端对齐
    			// 设置段落样式为 "正文"
    			contentPara.setStyle("Normal");
    			// A 400-twip indent is 20pt on the first line.
    			contentPara.setIndentationFirstLine(400); // 首行缩进400缇
    			XWPFRun contentRun = contentPara.createRun();
    			contentRun.setText(p.getContent());
    			// The trailing break adds a line break inside the paragraph after the text;
    			// markdown text nodes below do not get one.
    			contentRun.addBreak();
    		} else {
    			// 非文本段落按图片处理
    			try {
    				// Decoding and format failures, including the RuntimeException that wraps
    				// InvalidFormatException, are caught here and logged, so the rest of the
    				// section still renders.
    				addImage(doc, p.getContent(), imageIndex); // 调用图片处理方法
    				imageIndex++;
    			} catch (Exception e) {
    				logger.error("WordServiceHelper - fail to add image", e);
    			}
    		}
    	}
    	//  创建新的编号方案
    	CTAbstractNum cTAbstractNum = CTAbstractNum.Factory.newInstance();
    	// A single-level bullet definition is built and registered on every call, giving this
    	// section's list items their own num id.
    	cTAbstractNum.setAbstractNumId(BigInteger.valueOf(0));
        CTLvl cTLvl = cTAbstractNum.addNewLvl();
        cTLvl.addNewNumFmt().setVal(STNumberFormat.BULLET);
        cTLvl.addNewLvlText().setVal("•"); // 使用实心圆点

        // 使用正确的构造方法（传入 CTAbstractNum 参数）
        XWPFAbstractNum abstractNum = new XWPFAbstractNum(cTAbstractNum);
        XWPFNumbering numbering = doc.createNumbering();
        BigInteger nextAbstractId = BigInteger.ZERO;
        while (numbering.getAbstractNum(nextAbstractId) != null)
            nextAbstractId = nextAbstractId.add(BigInteger.ONE);
        cTAbstractNum.setAbstractNumId(nextAbstractId);
        // addAbstractNum returns the id the numbering part uses, and addNum links a concrete num
        // to it; paragraphs refer to that num id.
        BigInteger abstractNumId = numbering.addAbstractNum(abstractNum);
        BigInteger numId = numbering.addNum(abstractNumId);

    	// 处理markdown节点
    	for (MdBaseNode node : sectionDTO.getMarkdownNodes()) {
            if (node instanceof TextNode) {
            	String text = ((TextNode) node).getContent();
            	XWPFParagraph contentPara = doc.createParagraph();
            	contentPara.setAlignment(ParagraphAlignment.BOTH); // 两端对齐
            	// 设置段落样式为 "正文"
    			contentPara.setStyle("Normal");
    			contentPara.setIndentationFirstLine(400); // 首行缩进400缇
            	XWPFRun contentRun = contentPara.createRun();
                contentRun.setText(text);
            } else if (node instanceof ListItemNode) {
            	ListItemNode item = (ListItemNode) node;
            	XWPFParagraph contentPara = doc.createParagraph();
            	contentPara.setAlignment(ParagraphAlignment.BOTH); // 两端对齐
            	// 设置段落样式为 "正文"
    			contentPara.setStyle("Normal");
    			contentPara.setIndentationFirstLine(400); // 首行缩进400缇
            	// Only items whose start symbol is exactly "-" get the bullet numbering; all other
            	// items become plain justified, indented paragraphs.
            	if ("-".equals(item.getStartSymbol()))
                	// 应用到段落
                	contentPara.setNumID(numId);
            	// Each segment becomes its own run, in segment order, so bold spans inside one
            	// list item keep their formatting.
            	for (int i = 0; i < item.getSegments().size(); i++) {
            		TextSegment segment = item.getSegments().get(i);

                	XWPFRun contentRun = contentPara.createRun();
                	contentRun.setText(segment.getContent());
                	contentRun.setBold(segment.isBold());
                }
            }
        }
    	// 处理子节点标题
    	for (SectionDTO subNode : sectionDTO.getChildren()) {
    		// 处理子节点
            processSection(doc, subNode);
    	}
    }

    /**
     * 添加章节标题
     */
    private void addChapter(XWPFDocument doc, String title, int level) {
        XWPFParagraph para = doc.createParagraph();
        // A spacing of 1 with AUTO means single line spacing for the heading.
        para.setSpacingBetween(1, LineSpacingRule.AUTO);
        XWPFRun run = para.createRun();
        run.setText(title.trim()); // 去除首尾空白
        run.setFontFamily("黑体");
        run.setColor("000000");
        // 根据层级设置字体大小和间距
        switch (level) {
            case 1:
                run.setFontSize(18); // 小2号字
                para.setSpacingAfter(240); // 段后12磅
                break;
            case 2:
                run.setFontSize(16); // 3号字
                para.setSpacingAfter(120); //段后6磅
                break;
            case 3:
                run.setFontSize(15); // 小3号字
                para.setSpacingAfter(60); //段后3磅
                break;
            default:
                run.setFontSize(12); // 小4号字
                para.setSpacingAfter(60); // 段后3磅
        }
    }

    /**
     * 添加图片
     * @param document 文档对象
     * @param base64Image Base64字符串（可无前缀）
     * @param index 图片序号
     */
    private void addImage(XWPFDocument document, String base64Image, int index) throws IOException {
    	// A null or empty string adds nothing and raises no exception.
    	if (StringUtils.isNotEmpty(base64Image)) {
        	// 1. 预处理Base64字符串
	        String base64Clean = base64Image.replaceAll("\\s+", ""); // 去除空白字符
	        // With a prefix such as "data:image/png;base64,", only the piece after the first comma
	        // is decoded.
	        String imageData = base64Clean.contains(",") ? base64Clean.split(",")[1] : base64Clean;

	        // 2. 解码并获取尺寸
	        byte[] imageBytes = Base64.getDecoder().decode(imageData);
	        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
	        // ImageIO.read returns null when no installed reader recognizes the bytes, so that
	        // case becomes an IOException.
	        if (image == null) throw new IOException("解码后的图片数据无效");

	        // 3. 计算图片尺寸（不超过可用空间）
	        int origWidthEMU = Units.pixelToEMU(image.getWidth());
	        int origHeightEMU = Units.pixelToEMU(image.getHeight());

	        int safeWidth = Math.min(origWidthEMU, AVAILABLE_WIDTH_EMU);
	        int safeHeight = Math.min(origHeightEMU, AVAILABLE_HEIGHT_EMU);

	        // 等比缩放（确保不超出宽度和高度）
	        if (safeWidth < origWidthEMU || safeHeight < origHeightEMU) {
	            double ratio = Math.min(
	                (double)AVAILABLE_WIDTH_EMU / origWidthEMU,
	                (double)AVAILABLE_HEIGHT_EMU / origHeightEMU
	            );
	            safeWidth = (int)(origWidthEMU * ratio);
	            safeHeight = (int)(origHeightEMU * ratio);
	        }

	        // 4. 创建图片段落（居中）
	        XWPFParagraph imageParagraph = document.createParagraph();
	        imageParagraph.setAlignment(ParagraphAlignment.CENTER);

	        // 5. 插入图片
	        XWPFRun imageRun = imageParagraph.createRun();
	        // The decoded image is re-encoded as PNG and embedded with the PNG picture type and
	        // the name imageN.png.
	        String fileName = "image" + index + ".png";
	        try {
	        	ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
	        	ImageIO.write(image, "png", pngBytes);
	        	imageRun.addPicture(
	                    new ByteArrayInputStream(pngBytes.toByteArray()),
	                    XWPFDocument.PICTURE_TYPE_PNG,
	                    fileName,
	                    safeWidth,
	                    safeHeight
	                );
	        	// 设置图片属性
	            CTInline inline = imageRun.getCTR().getDrawingArray(0).getInlineArray(0);

	            // 清除图片四周间距
	            inline.setDistT(0L);
	            inline.setDistB(0L);
	            inline.setDistL(0L);
	            inline.setDistR(0L);
	        } catch (InvalidFormatException e) {
	        	// The checked exception is wrapped as unchecked and is caught by processSection's
	        	// generic catch.
	        	throw new RuntimeException(e);
	        }
        }
    }

    /**
     * 创建附加内容
     */
    private void createFixContent(XWPFDocument doc) {
        // A blank 12pt paragraph separates the report content from the closing note.
        XWPFParagraph blankP = doc.createParagraph();
        XWPFRun bRun = blankP.createRun();
        bRun.setFontSize(12);
        bRun.addCarriageReturn();

        // Because blankP was just appended, the last paragraph is that blank one, so the note run
        // follows its carriage return in the same paragraph.
        XWPFParagraph lastParagraph = doc.getLastParagraph();
        if (lastParagraph == null) {
            lastParagraph = doc.createParagraph();
        }
        // 设置段落对齐方式（可选）
        lastParagraph.setAlignment(ParagraphAlignment.LEFT);
        // 创建文本对象
        XWPFRun run = lastParagraph.createRun();
        // The fixed disclaimer text is written in italic 12pt type.
        run.setText("说明：AI生成的内容仅供参考，请结合您的经验使用。");
        run.setFontSize(12); // 字体大小，单位为磅
        run.setFontFamily("宋体"); // 字体系列
        run.setItalic(true); // 应用斜体
        run.addBreak(); // 换行
    }

    /**
     * 填充目录
     */
    private void populateTOC(XWPFDocument doc, LinkedList<TocEntry> tocEntries) {
        // This relies on the contents table being the first table in the body, as createTOCPage
        // creates it before any content is added.
        XWPFTable tocTable = doc.getTables().get(0); // 获取目录表格
        // The grid widths total 9300 twips: 9000 for titles and 300 for page numbers.
        CTTblGrid grid = tocTable.getCTTbl().addNewTblGrid();
        grid.addNewGridCol().setW(BigInteger.valueOf(9000)); // 标题列
        grid.addNewGridCol().setW(BigInteger.valueOf(300)); // 页码列

        // 1.设置固定布局
        CTTblPr tocTblPr = tocTable.getCTTbl().getTblPr();
        (tocTblPr.isSetTblLayout() ? tocTblPr.getTblLayout() : tocTblPr.addNewTblLayout()).setType(STTblLayoutType.FIXED);

        // 2.删除现有行
        if (tocTable.getNumberOfRows() > 1) {
            for (int i = tocTable.getNumberOfRows()-1; i >= 1; i--) {
                tocTable.removeRow(i);
            }
        }
        // 3.创建新行
        for (TocEntry toc : tocEntries) {
            // 页码整体偏移2页
            createTOCRow(tocTable, toc.getTitle(), toc.getPageNumber() + 2, toc.getLevel());
        }
    }

    /**
     * 创建目录行
     *
     * @param table
     * @param title
     * @param pageNumber
     * @param level
     */
    private void createTOCRow(XWPFTable table, String title, int pageNumber, int level) {
        // createRow copies the cell count of the first row, which here has one cell, so the second
        // cell is created below when it is absent.
        XWPFTableRow row = table.createRow();
        XWPFTableCell titleCell = row.getCell(0);
        if (titleCell == null)
            titleCell = row.createCell();
        XWPFTableCell pageCell = row.getCell(1);
        if (pageCell == null)
            pageCell = row.createCell();

        // 标题单元格配置
        setCellWidth(titleCell, STTblWidth.AUTO, 0); // 不固定宽度
        // Clearing the cell before adding a paragraph leaves it holding only the styled paragraph
        // added next.
        clearCell(titleCell);

        // 添加制表符引导线
        XWPFParagraph titlePara = titleCell.addParagraph();
        titlePara.setStyle("TOC");
        // 制表位位置
        int tabPos = 15000;  // 默认右对齐位置
        // A right-aligned tab at 15000 twips with a dot leader makes the "\t" after the title draw
        // dots up to that position. It is added on top of the tab stops in the TOC style.
        setTabStop(titlePara, STTabJc.RIGHT, STTabTlc.DOT, tabPos);

        XWPFRun titleRun = titlePara.createRun();
        titleRun.setText(title + "\t");

        // 计算页码列宽度（根据位数动态调整）
        int pageWidth = pageNumber < 10 ? 800 : (pageNumber < 100 ? 1200 : 1600);

        // 页码单元格配置
        setCellWidth(pageCell, STTblWidth.DXA, pageWidth);
        clearCell(pageCell);
        CTTcPr tcPr = pageCell.getCTTc().getTcPr();
        if (tcPr == null)
            tcPr = pageCell.getCTTc().addNewTcPr();
        // Bottom alignment keeps the page number level with the last line of a title that wraps.
        tcPr.addNewVAlign().setVal(STVerticalJc.BOTTOM);

        XWPFParagraph pagePara = pageCell.addParagraph();
        pagePara.setStyle("TOC");
        pagePara.setAlignment(ParagraphAlignment.RIGHT);
        pagePara.createRun().setText(String.valueOf(pageNumber));
    }

    /**
     * 设置单元格宽度
     *
     * @param cell
     * @param type
     * @param widthInTwips
     */
    private void setCellWidth(XWPFTableCell cell, STTblWidth.Enum type, int widthInTwips) {
        // The existing tcPr and tcW are reused when present, so repeated calls overwrite the width
        // instead of adding elements.
        CTTcPr tcPr = cell.getCTTc().getTcPr();
        if (tcPr == null)
            tcPr = cell.getCTTc().addNewTcPr();
        CTTblWidth width = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
        width.setType(type);
        width.setW(BigInteger.valueOf(widthInTwips));
    }

    /**
     * 设置制表位（显示指定格式的点）
     *
     * @param para
     * @param align
     * @param leader
     * @param pos
     */
    private void setTabStop(XWPFParagraph para, STTabJc.Enum align, STTabTlc.Enum leader, int pos) {
        // The pPr and tabs elements are created only when missing, and each call then appends one
        // more stop; calling twice adds two stops.
        CTPPr ppr = para.getCTP().isSetPPr() ? para.getCTP().getPPr() : para.getCTP().addNewPPr();
        CTTabs tabs = ppr.isSetTabs() ? ppr.getTabs() : ppr.addNewTabs();
        CTTabStop tab = tabs.addNewTab();
        tab.setVal(align);
        tab.setLeader(leader);
        tab.setPos(BigInteger.valueOf(pos));
    }

    /**
     * 设置制表位（显示指定格式的点）
     *
     * @param para
     * @param position
     */
    private void setTabStops(XWPFParagraph para, int position) {
        // 直接访问底层CTP对象
        CTPPr ppr = para.getCTP().getPPr();
        // This works like setTabStop but always uses right alignment and a dot leader; the getters
        // are null-checked instead of testing with isSet.
        if (ppr == null)
            ppr = para.getCTP().addNewPPr();
        CTTabs tabs = ppr.getTabs();
        if (tabs == null)
            tabs = ppr.addNewTabs();
        CTTabStop tabStop = tabs.addNewTab();
        tabStop.setVal(STTabJc.RIGHT);
        tabStop.setLeader(STTabTlc.DOT);
        tabStop.setPos(BigInteger.valueOf(position));
    }

    /**
     * 隐藏表格边框
     *
     * @param table
     */
    private void hideTableBorders(XWPFTable table) {
        // All six edges, including the inner horizontal and vertical ones, are set to NONE with
        // size 0.
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        CTTblBorders borders = tblPr.addNewTblBorders();
        setBorder(borders.addNewTop(), STBorder.NONE, 0);
        setBorder(borders.addNewLeft(), STBorder.NONE, 0);
        setBorder(borders.addNewBottom(), STBorder.NONE, 0);
        setBorder(borders.addNewRight(), STBorder.NONE, 0);
        setBorder(borders.addNewInsideH(), STBorder.NONE, 0);
        setBorder(borders.addNewInsideV(), STBorder.NONE, 0);
        CTTblLayoutType layout = tblPr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED); // 固定表格布局
    }

    /**
     * 设置边框样式
     *
     * @param border
     * @param style
     * @param size
     */
    private void setBorder(CTBorder border, STBorder.Enum style, int size) {
        border.setVal(style);
        border.setSz(BigInteger.valueOf(size));
        // A zero space removes any padding between the border and the content.
        border.setSpace(BigInteger.ZERO);
    }

    /**
     * 清除单元格所有段落
     *
     * @param cell
     */
    private void clearCell(XWPFTableCell cell) {
        // 逆向删除所有段落
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * 创建Logo和标题的页眉
     *
     * @param document
     * @param dto
     */
    private void createHeader(XWPFDocument document, ReportData dto) {
        // 页眉距顶部距离（单位：twips）
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        // This finds the sectPr made by setDocumentProperties, creating one only if absent, and
        // keeps its margins; the header distance is 850 twips from the top edge.
        if (sectPr == null)
            sectPr = document.getDocument().getBody().addNewSectPr();
        CTPageMar pgMar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        pgMar.setHeader(BigInteger.valueOf(850));

        // 创建页眉
        XWPFHeader header = document.createHeader(HeaderFooterType.DEFAULT);

        // 创建段落容器（使用制表位实现左右布局）
        XWPFParagraph para = header.createParagraph();
        // A fresh paragraph gets its own pPr, which also holds the bottom border added at the end.
        CTPPr ppr = para.getCTP().addNewPPr();
        CTTabs tabs = ppr.addNewTabs();

        // 左侧Logo区域（0位置左对齐）
        addTab(tabs, STTabJc.LEFT, "0");
        // 右侧标题区域（9000 twips处右对齐）
        addTab(tabs, STTabJc.RIGHT, "9000");

        // 添加Logo
        XWPFRun logoRun = para.createRun();
        // The logo is read from images/logo.png on the classpath; if the stream is null no picture
        // is added, and load errors are only logged. The tab and title are added either way.
        try (InputStream is = WordServiceHelper.class.getClassLoader().getResourceAsStream("images/logo.png")) {
        	if (is != null)
        		logoRun.addPicture(is, Document.PICTURE_TYPE_PNG, "logo.png",
        				Units.toEMU(100),  // 宽度100pt
        				Units.toEMU(43));  // 高度43pt
        } catch (IOException | InvalidFormatException e) {
        	logger.error("WordServiceHelper - fail to add logo", e);
        }
        logoRun.addTab(); // 移动到右侧制表位

        // 添加标题文字
        XWPFRun textRun = para.createRun();
        textRun.setText(dto.getMainTitle());
        textRun.setFontSize(9);
        textRun.setFontFamily("等线");

        // 添加底部边框
        CTBorder border = ppr.addNewPBdr().addNewBottom();
        border.setVal(STBorder.SINGLE);
        // The border size is in eighths of a point, so 4 draws a half-point grey rule under the
        // header paragraph.
        border.setSz(BigInteger.valueOf(4)); // 1/8 pt单位
        border.setColor("A6A6A6");
    }

    private void addTab(CTTabs tabs, STTabJc.Enum alignment, String position) {
        // The position string is parsed as a BigInteger, so a non-numeric value throws
        // NumberFormatException.
        CTTabStop ctTabStop = tabs.addNewTab();
        ctTabStop.setVal(alignment);
        ctTabStop.setPos(new BigInteger(position));
    }

    /**
     * 为Word文档添加页脚。
     *
     * @param document 要添加页脚的Word文档。
     */
    private void createFooter(XWPFDocument document) {
        // 页脚距底端边距：1.75厘米
        final double CM_TO_TWIP = 567; // 1厘米约等于567 twips
        // 1.75 × 567 = 992.25, which is truncated to 992 twips from the bottom edge.
        BigInteger footerTwip = BigInteger.valueOf((long) (1.75 * CM_TO_TWIP));

        // 设置页边距
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        if (sectPr == null)
            sectPr = document.getDocument().getBody().addNewSectPr();
        // This reuses the same sectPr and pgMar as the header, so only the footer distance
        // changes.
        CTPageMar pageMar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        pageMar.setFooter(footerTwip);

        // 创建页脚
        XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);

        // 添加段落并居中
        XWPFParagraph p = footer.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);

        // 设置字体
        XWPFRun run = p.createRun();
        run.setFontFamily("微软雅黑");
        run.setFontSize(10);

        // 添加页码域
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        run.getCTR().addNewInstrText().setStringValue(" PAGE ");
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.END);

        // 添加斜杠
        run.getCTR().addNewT().setStringValue("/");

        // 添加总页码域
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        run.getCTR().addNewInstrText().setStringValue(" NUMPAGES ");
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
    }

    /**
     * @param para XWPFParagraph 对象，用于创建XWPFRun对象
     * @param bookmark 书签名称，用于创建关系和锚点
     * @param text 文本内容，用于设置XWPFRun对象的文本节点
     * @return 返回一个XWPFHyperlinkRun对象，该对象封装了CTHyperlink对象，用于表示Word文档中的超链接
     *
     * 该方法的主要功能是创建一个指向书签的超链接，并封装为XWPFHyperlinkRun对象，
     * 以便读者可以方便地跳转到指定书签位置。
     */
    private static XWPFHyperlinkRun createHyperlinkRun(XWPFParagraph para, String bookmark, String text) {
        // 为对应的书签创建一个外部关系并获取其ID
        String hyperlinkId = para.getDocument().getPackagePart()
                                 .addExternalRelationship("#" + bookmark, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink")
                                 .getId();

        // 创建CTP的CTHyperlink对象，并设置其id和anchor属性
        CTHyperlink cthyperlink = para.getCTP().addNewHyperlink();
        // The relationship target "#" plus the bookmark name and the anchor attribute both point
        // at the same bookmark; the id ties the hyperlink to the relationship just added.
        cthyperlink.setId(hyperlinkId);
        cthyperlink.setAnchor(bookmark);

        // 创建CTR对象并设置文本
        CTR ctr = cthyperlink.addNewR();
        // The hyperlink holds a single run whose text is the given string.
        CTText t = ctr.addNewT();
        t.setStringValue(text);

        // 返回一个XWPFHyperlinkRun对象，该对象封装了CTHyperlink，并用于生成超链接
        return new XWPFHyperlinkRun(cthyperlink, ctr, para);
    }

    // 创建标题样式（对应不同层级）
    private void createStyles(XWPFDocument doc) {
        // 创建目录项样式
        createTocStyle(doc);
        // Four heading styles get outline levels 0 to 3; all use 黑体, black and not bold, at 18,
        // 16, 15 and 14pt.
        createHeadingStyle(doc, "MyHeading1", 1, 18, false, "#000000", "黑体");
        createHeadingStyle(doc, "MyHeading2", 2, 16, false, "#000000", "黑体");
        createHeadingStyle(doc, "MyHeading3", 3, 15, false, "#000000", "黑体");
        createHeadingStyle(doc, "MyHeading4", 4, 14, false, "#000000", "黑体");
        // The colour is passed without a '#' because createParagraphStyle writes it unchanged;
        // this "Normal" id is what the content paragraphs use.
        createParagraphStyle(doc, "Normal", 12, false, "000000", "宋体");
    }

    private void createTocStyle(XWPFDocument doc) {
        XWPFStyles styles = doc.createStyles();

        CTStyle ctStyle = CTStyle.Factory.newInstance();
        // The style id "TOC" is what createTOCRow applies to the paragraphs in both cells.
        ctStyle.setStyleId("TOC");

        CTString styleName = CTString.Factory.newInstance();
        styleName.setVal("TOC");
        ctStyle.setName(styleName);
        ctStyle.setType(STStyleType.PARAGRAPH);

        CTPPrGeneral ppr = ctStyle.addNewPPr();
        CTSpacing spacing = ppr.addNewSpacing();
        // A value of 60 twentieths of a point gives 3pt after each entry.
        spacing.setAfter(BigInteger.valueOf(60));

        // 设置左侧制表位（左对齐）
        CTTabs tabs = ppr.addNewTabs();
        CTTabStop tab1 = tabs.addNewTab();
        tab1.setVal(STTabJc.LEFT);
        // There is a left stop at 4000 twips and a right dot-leader stop at 9000 twips.
        tab1.setPos(BigInteger.valueOf(4000));

        // 设置右侧点状引导线制表位
        CTTabStop tab2 = tabs.addNewTab();
        tab2.setVal(STTabJc.RIGHT);
        tab2.setLeader(STTabTlc.DOT);
        tab2.setPos(BigInteger.valueOf(9000));

        CTRPr rpr = ctStyle.addNewRPr();
        // Sizes are in half-points, so 24 is 12pt for both regular and complex-script text.
        rpr.addNewSz().setVal(24);
        rpr.addNewSzCs().setVal(24);

        CTFonts font = CTFonts.Factory.newInstance();
        font.setAscii("黑体");
        font.setEastAsia("黑体");
        // The same font is set for ASCII and East Asian text.
        rpr.setRFontsArray(new CTFonts[]{font});

        styles.addStyle(new XWPFStyle(ctStyle));
    }

    private void createHeadingStyle(XWPFDocument doc, String styleId, int level,
            int fontSize, boolean bold, String colorHex, String fontFamily) {
        XWPFStyles styles = doc.createStyles();

        // 创建样式XML结构
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(styleId);
        ctStyle.setType(STStyleType.PARAGRAPH);

        CTString styleName = ctStyle.addNewName();
        styleName.setVal(styleId);

        CTPPrGeneral ppr = ctStyle.addNewPPr();
        // Outline levels are zero-based, so heading level 1 is stored as 0.
        ppr.addNewOutlineLvl().setVal(BigInteger.valueOf(level - 1));
        CTSpacing spacing = ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
        // A value of 200 twentieths of a point gives 10pt after each heading.
        spacing.setAfter(BigInteger.valueOf(200));

        // 字体设置
        CTRPr rpr = ctStyle.addNewRPr();
        CTFonts font = CTFonts.Factory.newInstance();
        font.setAscii(fontFamily);
        font.setEastAsia(fontFamily);
        rpr.setRFontsArray(new CTFonts[]{font});
        rpr.addNewB().setVal(bold);
        // Sizes are stored in half-points, so 18pt becomes 36.
        rpr.addNewSz().setVal(fontSize * 2); // 磅->半磅单位
        rpr.addNewSzCs().setVal(fontSize * 2);

        // 颜色设置
        if (colorHex != null) {
            CTColor color = CTColor.Factory.newInstance();
            // Any '#' is stripped, so "#000000" becomes "000000"; the CTColor here only carries
            // the value to addNewColor.
            color.setVal(colorHex.replace("#", ""));
            rpr.addNewColor().setVal(color.getVal());
        }

        // 添加到样式集合
        styles.addStyle(new XWPFStyle(ctStyle));
    }

    private void createParagraphStyle(XWPFDocument doc, String styleId,
            int fontSize, boolean bold, String colorHex, String fontFamily) {
        XWPFStyles styles = doc.createStyles();

        // 创建样式XML结构
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(styleId);
        ctStyle.setType(STStyleType.PARAGRAPH);

        CTString styleName = ctStyle.addNewName();
        styleName.setVal(styleId);

        CTPPrGeneral ppr = ctStyle.addNewPPr();
        CTSpacing spacing = ppr.addNewSpacing();
        spacing.setAfter(BigInteger.valueOf(100));

        spacing.setLineRule(STLineSpacingRule.AUTO);
        // A line value of 360 with AUTO, at 240 per single line, gives 1.5-line spacing.
        spacing.setLine(BigInteger.valueOf(360));

        // 字体设置
        CTRPr rpr = ctStyle.addNewRPr();
        CTFonts font = CTFonts.Factory.newInstance();
        font.setAscii(fontFamily);
        font.setEastAsia(fontFamily);
        rpr.setRFontsArray(new CTFonts[]{font});
        rpr.addNewB().setVal(bold);
        rpr.addNewSz().setVal(fontSize * 2); // 磅->半磅单位
        rpr.addNewSzCs().setVal(fontSize * 2);

        // 颜色设置
        rpr.addNewColor().setVal(colorHex);
        // 添加到样式集合
        styles.addStyle(new XWPFStyle(ctStyle));
    }
}
