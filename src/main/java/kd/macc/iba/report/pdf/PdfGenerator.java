/*
 * DocumentGenerator for PDF that passes ReportData to a new PdfGeneratorService on each call and
 * returns its bytes.
 */
package kd.macc.iba.report.pdf;

import kd.macc.iba.report.DocumentGenerator;
import kd.macc.iba.report.simpleDTO.ReportData;

public class PdfGenerator implements DocumentGenerator<ReportData> {

    @Override
    public byte[] generateDocument(ReportData data) throws Exception {
        PdfGeneratorService svr = new PdfGeneratorService();
        return svr.generateDocument(data);

    }

}
