/*
 * Chooses a document generator by file format, ignoring case: pdf gives a PdfGenerator, doc and
 * docx give a WordGenerator, and anything else throws IllegalArgumentException; a new generator is
 * built on each call.
 */
package kd.macc.iba.report;

import kd.macc.iba.report.pdf.PdfGenerator;
import kd.macc.iba.report.simpleDTO.ReportData;
import kd.macc.iba.report.word.WordGenerator;

public class DocumentFactory {
    public static DocumentGenerator<ReportData> createGenerator(String format) {
        switch (format.toLowerCase()) {
            case "pdf":
                return new PdfGenerator();
            case "docx":
            case "doc":
                return new WordGenerator();
            default:
                throw new IllegalArgumentException("Unsupported format");
        }
    }
}
