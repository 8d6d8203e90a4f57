/*
 * Page event handler that draws a header and a "current/total" page footer on every PDF page. The
 * constructor loads an optional logo from the classpath. onOpenDocument creates the shared font
 * and a small template that stands in for the total page count. onEndPage draws the header and
 * footer and places that template, and onCloseDocument writes the final count into it, so the
 * count shows on every page. Drawing depends on baseFont, so the handler must be registered before
 * the document is opened.
 */
package kd.macc.iba.report.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.report.word.WordServiceHelper;

public class HeaderFooterEvent extends PdfPageEventHelper {
    private final Log logger = LogFactory.getLog(HeaderFooterEvent.class);
    private Image logoImage;
    private final String documentName;
    private PdfTemplate totalPagesTemplate;
    private BaseFont baseFont;

    public HeaderFooterEvent(String documentName) {
        // 加载Logo资源
        try (InputStream logoStream = WordServiceHelper.class.getClassLoader()
                .getResourceAsStream("images/logo.png")) {
            if (logoStream!=null) {
                byte[] bytes = convert(logoStream);
                this.logoImage = Image.getInstance(bytes);
            }
        } catch (IOException e) {
            logger.error("HeaderFooterEvent - fail to load logo image" , e);
        }
        this.documentName = documentName;
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // A 30 by 16 point area reserves room for the total page count, which is unknown until the
        // document closes.
        totalPagesTemplate = writer.getDirectContent().createTemplate(30, 16);
        try {
            baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        float pageWidth = document.getPageSize().getWidth();

        drawHeader(cb, document, pageWidth);
        drawFooter(cb, document, writer);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        totalPagesTemplate.beginText();
        totalPagesTemplate.setFontAndSize(baseFont, 10);
        // At close, the writer's page number is one past the last page, hence the subtraction.
        totalPagesTemplate.showText(Integer.toString(writer.getPageNumber() - 1));
        totalPagesTemplate.endText();
    }

    private void drawHeader(PdfContentByte cb, Document document, float pageWidth) {
        try {
            // 绘制Logo（未加载到时跳过）
            if (logoImage != null) {
                // Header items sit in the top margin above document.top(): the logo at 20 points,
                // the name baseline at 25 and the rule at 15.
                logoImage.setAbsolutePosition(document.leftMargin()+5, document.top() + 20);
                cb.addImage(logoImage);
            }

            // 绘制文档名称
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
                    new Phrase(documentName, new Font(baseFont, 9)),
                    pageWidth - document.rightMargin() -5, document.top() + 25, 0);

            // 绘制分隔线
            cb.setLineWidth(0.5f);
            cb.setColorStroke(Color.GRAY);
            cb.moveTo(document.leftMargin(), document.top() + 15);
            cb.lineTo(pageWidth - document.rightMargin(), document.top() + 15);
            cb.stroke();
        } catch (Exception e) {
            throw new RuntimeException("页眉绘制失败", e);
        }
    }

    private void drawFooter(PdfContentByte cb, Document document, PdfWriter writer) {
        int currentPage = writer.getPageNumber();
        // Half the bottom margin, so the footer sits midway between the page edge and the content
        // area.
        float footerY = document.bottom() / 2.0f;

        // 绘制页码（当前页/总页）
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase(String.format("%d/", currentPage), new Font(baseFont, 10)),
                (document.right()+document.left()) / 2, footerY, 0);

        // The template goes to the right of the centered "n/" text, offset by the width of the
        // current number plus 2 points.
        writer.getDirectContent().addTemplate(totalPagesTemplate,
                (document.right()+document.left()) / 2 + baseFont.getWidthPoint(String.valueOf(currentPage), 10) + 2,
                footerY);
    }

    private byte[] convert(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int size;
            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
                o.write(buffer, 0, size);
            }
            o.flush();
            return o.toByteArray();
        }
    }
}
