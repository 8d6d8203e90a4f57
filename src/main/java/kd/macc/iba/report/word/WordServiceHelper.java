/*
 * Builds a Word report in memory from a ReportData tree with Apache POI and returns the file as
 * bytes. generateDocument calls the steps in a fixed order: styles, cover page, contents page,
 * header, footer, the section content, then a closing disclaimer. No state is kept between calls;
 * every helper writes into the one XWPFDocument passed down to it. Paragraphs are only ever
 * appended, so document order follows call order. Sections are walked depth first, and each image
 * arrives as a Base64 string that is scaled to a fixed area before it is embedded.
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

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.report.simpleDTO.ListItemNode;
import kd.macc.iba.report.simpleDTO.MdBaseNode;
import kd.macc.iba.report.simpleDTO.ParagraphDTO;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.simpleDTO.SectionDTO;
import kd.macc.iba.report.simpleDTO.TextNode;
import kd.macc.iba.report.simpleDTO.TextSegment;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TextAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabTlc;

/**
 * Holds only static helpers and constants. The document being built is the only state, and it is
 * passed explicitly from method to method.
 */
public class WordServiceHelper {
    private static final Log logger = LogFactory.getLog(WordServiceHelper.class);

    /**
     * 8.5 inches at 914,400 EMU per inch; the height below is 11 inches.
     */
    private static final int PAGE_WIDTH_EMU = 7772400; // 单位：EMU

    private static final int PAGE_HEIGHT_EMU = 10058400;

    /**
     * Subtracting 1,554,480 EMU (1.7 inches) leaves 6,217,920 EMU. This is the widest an embedded
     * image may be.
     */
    private static final int AVAILABLE_WIDTH_EMU = PAGE_WIDTH_EMU - 1554480;

    /**
     * Subtracting 4,023,360 EMU (4.4 inches) leaves 6,035,040 EMU. Only addImage uses these
     * limits, and they are not read from the page margins set in the header and footer.
     */
    private static final int AVAILABLE_HEIGHT_EMU = PAGE_HEIGHT_EMU - 4023360;

    /**
     * The order of calls below fixes the order of pages. The cover paragraphs come first, then the
     * contents page, then the content, and the disclaimer goes onto whatever paragraph is last at
     * the end.
     */
    public static byte[] generateDocument(ReportData dto) throws IOException {
        logger.info("WordServiceHelper - begin to generate document");
        try (XWPFDocument doc = new XWPFDocument();) {
            // 添加样式
            createStyles(doc);
            // 创建封面
            createCoverPage(doc, dto);
            // 创建目录页
            createTOCPage(doc);
            // 添加页眉页脚
            createHeader(doc, dto);
            createFooter(doc);
            // 创建内容页
            createContent(dto, doc);

            // 保存
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The document is written while the try block still holds it open. The byte stream
            // needs no closing because it lives in memory only.
            doc.write(outputStream);
            logger.info("WordServiceHelper - end to generate document");
            return outputStream.toByteArray();
        } catch (Exception e) {
            // Every failure is rethrown unchecked, including an IOException from write. Callers
            // therefore receive a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建封面
     * 
     * @param doc
     * @param dto
     * @throws Exception
     */
    private static void createCoverPage(XWPFDocument doc, ReportData dto) throws Exception {
        // 该区域与目录页有关联
        CTSectPr sectPr = doc.getDocument().getBody().addNewSectPr();
        // Marks a section break of type next page on the body's section properties, so the
        // following section starts on a fresh page.
        sectPr.addNewType().setVal(STSectionMark.NEXT_PAGE);

        // An empty paragraph whose run carries two line breaks at size 26. It pushes the title
        // down the cover page.
        XWPFParagraph blankP = doc.createParagraph();
        XWPFRun bRun = blankP.createRun();
        bRun.setFontSize(26);
        bRun.addCarriageReturn();
        bRun.addCarriageReturn();

        // 主标题
        XWPFParagraph titlePara = doc.createParagraph();
        titlePara.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun titleRun = titlePara.createRun();
        // The title comes straight from the DTO. The same text is reused in the page header.
        titleRun.setText(dto.getMainTitle());
        titleRun.setBold(true);
        titleRun.setFontSize(26);
        titleRun.setFontFamily("黑体");
        titleRun.addCarriageReturn();
        titleRun.addCarriageReturn();

        // 公司名称
        XWPFParagraph companyPara = doc.createParagraph();
        companyPara.setVerticalAlignment(TextAlignment.CENTER);
        companyPara.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun companyRun = companyPara.createRun();
        // The company name comes from the organisation id in the current request context, loaded
        // from the "bos_org" cache, and not from the DTO. The cover therefore depends on that
        // context being set.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(RequestContext.get().getOrgId()), "bos_org");
        companyRun.setText(org.getString("name"));
        companyRun.setFontSize(18);
        companyRun.setFontFamily("黑体");
        companyRun.addCarriageReturn();
        companyRun.addCarriageReturn();
        companyRun.addCarriageReturn();
        companyRun.addCarriageReturn();

        // 自动生成日期
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
        // Uses the server's local date at generation time, formatted as year, month and day with
        // Chinese unit characters.
        String date = LocalDate.now().format(formatter);
        XWPFParagraph datePara = doc.createParagraph();
        datePara.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun dateRun = datePara.createRun();
        dateRun.setText(date);
        dateRun.setFontSize(12);
        dateRun.setFontFamily("黑体");
        // A page break in the date run ends the cover, so the contents title starts on the next
        // page.
        dateRun.addBreak(BreakType.PAGE);
    }

    /**
     * 创建目录页
     * 
     * @param doc
     */
    private static void createTOCPage(XWPFDocument doc) {
        // 该区域与封面有关联  添加分节符
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr() : doc.getDocument().getBody().addNewSectPr();
        // 页面从封面的[NEXT_PAGE]区域接着写
        (sectPr.isSetType() ? sectPr.getType() : sectPr.addNewType()).setVal(STSectionMark.NEXT_PAGE);

        // The contents heading is plain centred bold text with no heading style. It never appears
        // in the table of contents it introduces.
        XWPFParagraph tocPara = doc.createParagraph();
        tocPara.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun tocTitle = tocPara.createRun();
        tocTitle.setText("目录");
        tocTitle.setFontSize(26);
        tocTitle.setBold(true);

        // 插入目录域代码
        CTSimpleField tocField = doc.getDocument().getBody().addNewP().addNewFldSimple();
        // 保留1-4级标题
        tocField.setInstr("TOC \\o \"1-4\" \\h \\z \\u");
        tocField.setDirty(true);

        XWPFParagraph tipPara = doc.createParagraph();
        tipPara.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun tipRun = tipPara.createRun();
        // If the viewer does not refresh the field, the contents page stays empty until the reader
        // updates it by hand.
        tipRun.setText("提示：CTRL + A 全选， 按 F9 键更新目录");
        tipRun.setItalic(true);
        // 设置为微软雅黑
        tipRun.setFontFamily("微软雅黑");
        // 设置大小
        tipRun.setFontSize(8);
        // Colour is a hex string without a leading '#'.
        tipRun.setColor("808080"); // 灰色 

        // 添加分页符
        insertPageBreak(doc);
    }

    /**
     * 创建内容页
     * 
     * @param dto
     * @param doc
     * @throws Exception
     */
    private static void createContent(ReportData dto, XWPFDocument doc) throws Exception {
        // Top-level sections are written in list order, and each one recursively writes its own
        // subtree.
        for (SectionDTO node : dto.getSections()) {
            createContentLoop(doc, node);
        }
        // Runs after all sections, so the disclaimer always ends the document.
        createFixContent(doc);
    }

    /**
     * 创建内容
     * 
     * @param document
     * @param sectionDTO
     * @throws Exception
     */
    private static void createContentLoop(XWPFDocument document, SectionDTO sectionDTO) throws Exception {
        // Every section starts with a heading paragraph holding the title as a single run.
        XWPFParagraph h1 = document.createParagraph();
        h1.setStyle(sectionDTO.getStyle());
        h1.createRun().setText(sectionDTO.getTitle());
        // 设置级别
        int level = sectionDTO.getLevel();
        // The style id is built from the level, so level 2 becomes "Heading2". Only levels 1 to 4
        // have styles registered by createStyles. setStyle has already created the paragraph
        // properties, which getPPr on the next line relies on. Moving the outline-level line above
        // setStyle could give null.
        h1.setStyle("Heading" + level);
        // 设置大纲级别，使目录能识别该标题
        h1.getCTP().getPPr().addNewOutlineLvl().setVal(BigInteger.valueOf(level - 1));

        // Within one section the output order is fixed: markdown nodes, then paragraphs, then
        // child sections. Node types other than TextNode and ListItemNode produce nothing.
        for (MdBaseNode node : sectionDTO.getMarkdownNodes()) {
            // 写文本
            if (node instanceof TextNode) {

                // First-line, left and right indents are all 400 twips (20 pt). The trailing break
                // leaves an empty line after the text.
                String text = ((TextNode) node).getContent();
                XWPFParagraph contentPara = document.createParagraph();
                contentPara.setAlignment(ParagraphAlignment.LEFT);
                contentPara.setStyle("Normal"); // 使用正文样式
                // 首行缩进
                contentPara.setIndentationFirstLine(400);
                // 左缩进
                contentPara.setIndentationLeft(400);
                contentPara.setIndentationRight(400);
                XWPFRun contentRun = contentPara.createRun();
                contentRun.setText(text);
                contentRun.addBreak();
            }
            // 写列表项目
            else if (node instanceof ListItemNode) {
                // List items get the same indents but no bullet or numbering and no trailing
                // break. Each segment becomes its own run, so boldness can change in the middle of
                // a line.
                ListItemNode item = (ListItemNode) node;
                XWPFParagraph contentPara = document.createParagraph();
                contentPara.setAlignment(ParagraphAlignment.LEFT);

                // 首行缩进
                contentPara.setIndentationFirstLine(400);
                contentPara.setStyle("Normal"); // 使用正文样式
                // 左缩进
                contentPara.setIndentationLeft(400);
                contentPara.setIndentationFirstLine(400);
                contentPara.setIndentationRight(400);

                for (int i = 0; i < item.getSegments().size(); i++) {
                    TextSegment segment = item.getSegments().get(i);
                    XWPFRun contentRun = contentPara.createRun();
                    contentRun.setText(segment.getContent());
                    // Bold is only switched on. Other segments keep the Normal style, which sets
                    // bold to false.
                    if (segment.isBold()) {
                        contentRun.setBold(true);
                    }
                }
            }
        }

        // The type check ignores case. Any type other than "text", including null, is treated as a
        // Base64 image.
        for (ParagraphDTO p : sectionDTO.getParagraphs()) {
            // 平面文本
            if ("text".equalsIgnoreCase(p.getType())) {
                XWPFParagraph contentPara = document.createParagraph();
                contentPara.setAlignment(ParagraphAlignment.LEFT);
                contentPara.setStyle("Normal"); // 使用正文样式
                // 首行缩进
                contentPara.setIndentationFirstLine(400);
                // 左缩进
                contentPara.setIndentationLeft(400);
                contentPara.setIndentationRight(400);
                XWPFRun contentRun = contentPara.createRun();
                contentRun.setText(p.getContent());
                contentRun.addBreak();
                // 图片
            } else {
                // 图片Content为Base64
                try {
                    // A bad image, whether invalid Base64, an unreadable format or a wrapped
                    // format error, is logged and skipped. The rest of the report is still
                    // produced.
                    addImage(document, p.getContent());
                } catch (Exception e) {
                    // 跳过本次，打印错误日志
                    logger.error("WordServiceHelper - fail to add image", e);
                }
            }
        }
        // Recursion is depth first. With sections 1 and 2 where 1 has child 1.1, the order is 1,
        // its text, 1.1, its text, then 2.
        for (SectionDTO subNode : sectionDTO.getChildren()) {
            createContentLoop(document, subNode);
        }
    }

    /**
     * 创建固定内容
     * 
     * @param doc
     */
    private static void createFixContent(XWPFDocument doc) {
        // The disclaimer is added as extra runs on the last existing paragraph, not as a new
        // paragraph. If that paragraph held a centred image, it is now set to left alignment and
        // the text follows the image in the same paragraph.
        XWPFParagraph lastParagraph = doc.getLastParagraph();
        if (lastParagraph == null) {
            // 创建一个新段落
            lastParagraph = doc.createParagraph();
        }
        lastParagraph.setAlignment(ParagraphAlignment.LEFT);
        // 使用最后一个段落创建XWPFRun对象，并设置字体大小
        XWPFRun run = lastParagraph.createRun();
        // The break before the text puts the disclaimer on its own line inside that paragraph.
        run.addBreak(); // 换行
        run.setText("说明：AI生成的内容仅供参考，请结合您的经验使用。");
        run.setBold(true); // 设置为加粗字体
        run.setFontSize(8); // 设置字体大小为8
        run.setItalic(true);
        run.addBreak();
    }

    /**
     * 添加分页符
     * 
     * @param doc
     */
    private static void insertPageBreak(XWPFDocument doc) {
        // A dedicated paragraph that only holds a page break, so the content that follows starts
        // on a new page.
        XWPFParagraph breakPara = doc.createParagraph();
        // addNewPPr is used because this paragraph has no properties yet. Contextual spacing
        // removes the space between it and neighbouring paragraphs of the same style.
        breakPara.createRun().addBreak(BreakType.PAGE);
        // 设置上下文间距
        breakPara.getCTP().addNewPPr().addNewContextualSpacing().setVal(true);
    }

    /**
     * 添加图片
     * 
     * @param document
     * @param base64Image
     * @throws IOException
     */
    private static void addImage(XWPFDocument document, String base64Image) throws IOException {
        // With one argument this only checks that the string is not null or blank. Empty input
        // adds nothing and raises no error.
        if (StringUtils.isNoneBlank(base64Image)) {
            // 清理Base64字符串
            String base64Clean = base64Image.replaceAll("\\s+", "");
            // A data-URL prefix is dropped by keeping what follows the first comma. For example,
            // "data:image/png;base64,AAAA" leaves "AAAA". Invalid Base64 makes the decoder throw
            // IllegalArgumentException.
            String imageData = base64Clean.contains(",") ? base64Clean.split(",")[1] : base64Clean;
            // 解码图片数据
            byte[] imageBytes = Base64.getDecoder().decode(imageData);
            // ImageIO returns null when no installed reader recognises the bytes. That case is
            // turned into an IOException below.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

            if (image == null) {
                throw new IOException("解码后的图片数据无效");
            }
            // 计算图片尺寸
            int origWidthEMU = Units.pixelToEMU(image.getWidth());
            int origHeightEMU = Units.pixelToEMU(image.getHeight());

            // 限制最大尺寸（使用整型比较）
            int safeWidth = Math.min(origWidthEMU, AVAILABLE_WIDTH_EMU);
            int safeHeight = Math.min(origHeightEMU, AVAILABLE_HEIGHT_EMU);

            // 保持宽高比
            if (safeWidth < origWidthEMU || safeHeight < origHeightEMU) {
                double ratio = Math.min((double)AVAILABLE_WIDTH_EMU / origWidthEMU, (double)AVAILABLE_HEIGHT_EMU / origHeightEMU);
                safeWidth = (int)(origWidthEMU * ratio);
                safeHeight = (int)(origHeightEMU * ratio);
            }
            XWPFParagraph imageParagraph = document.createParagraph();
            imageParagraph.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun imageRun = imageParagraph.createRun();
            try {
                // The picture is re-encoded as PNG from the decoded image and embedded with the
                // computed extents. POI's checked InvalidFormatException is wrapped unchecked, and
                // the caller's catch block still catches it.
                ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
                ImageIO.write(image, "png", pngBytes);
                imageRun.addPicture(new ByteArrayInputStream(pngBytes.toByteArray()), Document.PICTURE_TYPE_PNG, "image1.png", safeWidth, safeHeight);
            } catch (InvalidFormatException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Maps a file extension, ignoring case, to a POI picture type. Any other value throws
     * IllegalArgumentException, and a null value fails on toLowerCase.
     */
    private int getPictureType(String type) {
        switch (type.toLowerCase()) {
            case "png":
                return XWPFDocument.PICTURE_TYPE_PNG;
            case "jpg":
            case "jpeg":
                return XWPFDocument.PICTURE_TYPE_JPEG;
            default:
                throw new IllegalArgumentException("不支持的图片类型");
        }
    }

    /**
     * 添加页眉
     * 
     * @param document
     * @param dto
     */
    private static void createHeader(XWPFDocument document, ReportData dto) {
        // Reuses the body's section properties when they exist and creates them otherwise.
        // createFooter does the same, so both set margins on the same element.
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        if (sectPr == null) {
            sectPr = document.getDocument().getBody().addNewSectPr();
        }

        // 确保页面边距设置
        CTPageMar pgMar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // 页眉高度设置（单位：Twips）
        pgMar.setHeader(BigInteger.valueOf(850)); // 1.5厘米（1cm=567twips）

        // 创建页眉
        XWPFHeader header = document.createHeader(HeaderFooterType.DEFAULT);
        XWPFParagraph para = header.createParagraph();

        // These paragraph properties hold both the tab stops and the bottom border added later.
        // The header line is separated from the body by that border.
        CTPPr ppr = para.getCTP().addNewPPr();

        // 配置固定位置制表符
        CTTabs tabs = ppr.addNewTabs();
        // 左对齐制表符位置（目标位置：0）
        addTab(tabs, STTabJc.LEFT, "0");
        // 右对齐制表符位置（目标位置：9000）
        addTab(tabs, STTabJc.RIGHT, "9000");

        // 添加Logo
        XWPFRun logoRun = para.createRun();
        // The logo is read from the classpath. If it is missing, or reading it fails, the header
        // still gets the tab and the title, just without the logo.
        try (InputStream is = WordServiceHelper.class.getClassLoader().getResourceAsStream("images/logo.png")) {
            if (is != null) {
                logoRun.addPicture(is, Document.PICTURE_TYPE_PNG, "logo.png", Units.toEMU(100), Units.toEMU(43));

            }
        } catch (IOException e) {
            logger.error("WordServiceHelper - fail to add logo", e);
        } catch (InvalidFormatException e) {
            logger.error("WordServiceHelper - fail to add logo", e);
        }
        // The 100 pt logo ends at 2,000 twips, past the left stop at 0. The tab therefore jumps to
        // the right-aligned stop at 9,000 twips, and the title ends up flush against it on the
        // right.
        logoRun.addTab(); // 触发第一个制表符

        // 添加内容
        XWPFRun textRun = para.createRun();
        // 主标题处理
        textRun.setText(dto.getMainTitle());
        // Header text is kept small at 9 pt so it does not compete with the body.
        textRun.setFontSize(9);
        textRun.setFontFamily("等线");

        // 添加底部边框
        CTBorder border = ppr.addNewPBdr().addNewBottom();
        // 单实线
        border.setVal(STBorder.SINGLE);
        // 线粗（4=0.5pt，单位1/8磅）
        border.setSz(BigInteger.valueOf(4));
        // 浅灰色
        border.setColor("A6A6A6");
    }

    /**
     * Positions are in twips and are passed as strings. A non-numeric string makes the BigInteger
     * constructor throw NumberFormatException.
     */
    private static void addTab(CTTabs tabs, STTabJc.Enum alignment, String position) {
        CTTabStop tab = tabs.addNewTab();
        tab.setVal(alignment);
        tab.setPos(new BigInteger(position));
    }

    /**
     * 添加页脚
     * 
     * @param document
     */

    private static void createFooter(XWPFDocument document) {
        // Looks up the same body section properties as createHeader, so the header and footer
        // margin values sit side by side.
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        if (sectPr == null) {
            sectPr = document.getDocument().getBody().addNewSectPr();
        }

        // 确保页面边距设置
        CTPageMar pageMar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();

        // 1.75 cm times 567 twips per cm is 992.25. The cast to long truncates this to 992 twips
        // from the page edge.
        double cmToTwip = 567d; // 1cm = 567 twips
        BigInteger footerTwip = BigInteger.valueOf((long)(1.75 * cmToTwip));
        pageMar.setFooter(footerTwip);

        // 创建页脚
        XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);
        // A single centred paragraph whose one run holds two fields separated by a literal slash.
        // On page 3 of 12 it shows "3/12".
        XWPFParagraph p = footer.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);

        // 创建页码域代码
        XWPFRun run = p.createRun();
        // 微软雅黑
        run.setFontFamily("微软雅黑");
        // 大小
        run.setFontSize(11);
        // 初始化域代码
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);

        // A field is BEGIN, instruction text, SEPARATE, then END. No cached result is written
        // between SEPARATE and END, so the number comes from the viewer when it lays out pages.
        run.getCTR().addNewInstrText().setStringValue(" PAGE ");
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);

        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.END);

        // 斜杠
        run.getCTR().addNewT().setStringValue("/");

        // 总页码
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        // Same field structure as above, but NUMPAGES yields the total page count.
        run.getCTR().addNewInstrText().setStringValue(" NUMPAGES ");
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        run.getCTR().addNewFldChar().setFldCharType(STFldCharType.END);

        // 设置段落样式
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // 添加顶部边框
        CTBorder border = ppr.addNewPBdr().addNewTop();
        // 单实线
        border.setVal(STBorder.SINGLE);
        // 线粗
        border.setSz(BigInteger.valueOf(4));
        // 浅灰色
        border.setColor("A6A6A6");
    }

    /**
     * 创建样式
     * 
     * @param doc
     */
    private static void createStyles(XWPFDocument doc) {
        // 目录  
        createTocStyle(doc);
        // 标题1
        addCustomHeadingStyle(doc, "Heading1", 1, 18, "#000000", "黑体");
        // 标题2
        addCustomHeadingStyle(doc, "Heading2", 2, 16, "#000000", "黑体");
        // 标题3
        addCustomHeadingStyle(doc, "Heading3", 3, 15, "#000000", "黑体");
        // 标题4
        addCustomHeadingStyle(doc, "Heading4", 4, 14, "#000000", "黑体");
        // 正文
        createParagraphStyle(doc, "Normal", 12, false, "000000", "宋体");
    }

    /**
     * 创建目录样式
     * 
     * @param doc
     */
    private static void createTocStyle(XWPFDocument doc) {
        // Each style helper calls createStyles. In POI this returns the document's single styles
        // part, creating it on the first call, so all styles land in the same part.
        XWPFStyles styles = doc.createStyles();
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId("TOC");

        CTString styleName = CTString.Factory.newInstance();
        styleName.setVal("TOC");
        ctStyle.setName(styleName);
        ctStyle.setType(STStyleType.PARAGRAPH);

        CTPPrGeneral ppr = ctStyle.addNewPPr();
        // 段落间距
        CTSpacing spacing = ppr.addNewSpacing();
        // Spacing after each entry is 60 twips (3 pt).
        spacing.setAfter(BigInteger.valueOf(60));

        // 配置制表符（支持引导线）
        CTTabs tabs = ppr.addNewTabs();
        CTTabStop tab1 = tabs.addNewTab();
        tab1.setVal(STTabJc.LEFT);
        tab1.setPos(BigInteger.valueOf(0));
        CTTabStop tab2 = tabs.addNewTab();
        tab2.setVal(STTabJc.RIGHT);
        // 启用引导线
        tab2.setLeader(STTabTlc.DOT);
        // The right stop at 9,000 twips with a dot leader matches the header's right tab position,
        // so page numbers line up there.
        tab2.setPos(BigInteger.valueOf(9000));

        CTRPr rpr = ctStyle.addNewRPr();
        // 字体大小（12号）
        rpr.addNewSz().setVal(24);
        // Sizes are in half-points, so 24 means 12 pt, applied to both normal and complex-script
        // text.
        rpr.addNewSzCs().setVal(24);
        // 字体设置（黑体）
        CTFonts font = CTFonts.Factory.newInstance();
        font.setAscii("黑体");
        font.setEastAsia("黑体");
        // 将字体设置添加到样式的run属性中
        rpr.setRFontsArray(new CTFonts[] {font});

        // The style is registered under the id "TOC".
        styles.addStyle(new XWPFStyle(ctStyle));
    }

    /**
     * 添加自定义标题样式
     * 
     * @param doc
     * @param styleId
     * @param headingLevel
     * @param fontSize
     * @param colorHex
     * @param fontFamily
     */
    private static void addCustomHeadingStyle(XWPFDocument doc, String styleId, int headingLevel, int fontSize, String colorHex, String fontFamily) {
        XWPFStyles styles = doc.createStyles();

        // 构建基础样式
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(styleId);

        // 名称
        CTString styleName = ctStyle.addNewName();
        styleName.setVal(styleId);

        // 段落设置
        CTPPrGeneral ppr = ctStyle.addNewPPr();
        ppr.addNewOutlineLvl().setVal(BigInteger.valueOf(headingLevel - 1));

        // 字体设置
        CTRPr rpr = ctStyle.addNewRPr();
        CTFonts font = CTFonts.Factory.newInstance();
        font.setAscii(fontFamily);
        font.setEastAsia(fontFamily);
        rpr.setRFontsArray(new CTFonts[] {font});

        // 字号设置
        CTHpsMeasure size = CTHpsMeasure.Factory.newInstance();
        // Word stores size in half-points, so fontSize 18 becomes 36. The temporary measure object
        // only carries the value for the two setters below.
        size.setVal(BigInteger.valueOf(fontSize * 2)); // 转换为半磅值
        rpr.addNewSz().setVal(size.getVal());
        rpr.addNewSzCs().setVal(size.getVal());

        // 颜色设置
        if (colorHex != null) {
            CTColor color = CTColor.Factory.newInstance();
            // A leading '#' is removed because Word expects bare hex. For example, "#000000"
            // becomes "000000".
            color.setVal(colorHex.replace("#", ""));
            rpr.addNewColor().setVal(color.getVal());
        }

        styles.addStyle(new XWPFStyle(ctStyle));
    }

    /**
     * 设置正文样式
     *
     * @param doc
     * @param styleId     样式ID（如"Heading1","CustomParagraph"）
     * @param fontSize    字号（单位：磅）
     * @param bold        显示加粗
     * @param colorHex    字体颜色（FFFFFF格式）
     * @param fontFamily  全局字体
     */
    private static void createParagraphStyle(XWPFDocument doc, String styleId, int fontSize, boolean bold, String colorHex, String fontFamily) {
        XWPFStyles styles = doc.createStyles();

        // 创建样式基础结构
        CTStyle ctStyle = CTStyle.Factory.newInstance();
        ctStyle.setStyleId(styleId);
        // Unlike the heading styles, this one is explicitly typed as a paragraph style.
        ctStyle.setType(STStyleType.PARAGRAPH);

        // 手动设置样式名称
        CTString styleName = ctStyle.addNewName();
        styleName.setVal(styleId);
        CTPPrGeneral ppr = ctStyle.addNewPPr();

        // 设置段落间距
        CTSpacing spacing = ppr.addNewSpacing();
        // Spacing after is 100 twips (5 pt).
        spacing.setAfter(BigInteger.valueOf(100)); //段后间距

        spacing.setLineRule(STLineSpacingRule.AUTO);
        // With the AUTO rule, line is measured in 240ths of a line, so 360 / 240 gives 1.5 line
        // spacing.
        spacing.setLine(BigInteger.valueOf(360)); //1.5倍行距

        // 字体设置
        CTRPr rpr = ctStyle.addNewRPr();
        CTFonts fonts = CTFonts.Factory.newInstance();
        fonts.setAscii(fontFamily);
        fonts.setEastAsia(fontFamily);
        rpr.setRFontsArray(new CTFonts[] {fonts});

        // 加粗设置
        rpr.addNewB().setVal(bold);
        // 字号，单位：半磅
        rpr.addNewSz().setVal(fontSize * 2);
        rpr.addNewSzCs().setVal(fontSize * 2);
        // 字体颜色
        rpr.addNewColor().setVal(colorHex);
        // 创建XWPFStyle并注册
        XWPFStyle style = new XWPFStyle(ctStyle);
        // The style is registered under the given id. Content paragraphs refer to "Normal" by that
        // id.
        styles.addStyle(style);

    }

}
