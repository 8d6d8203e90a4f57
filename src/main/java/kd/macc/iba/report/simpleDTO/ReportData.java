/*
 * Holds one report's content and settings: titles, a table-of-contents flag, its sections and an
 * extension that is fixed at construction because it has no setter.
 */
package kd.macc.iba.report.simpleDTO;

import java.util.ArrayList;
import java.util.List;

public class ReportData {
    private String mainTitle;
    private String subTitle;
    private String extension;
    private boolean includeToc;
    /**
     * Starts empty, so getSections returns null only after setSections is given null.
     */
    private List<SectionDTO> sectionDTOS = new ArrayList<>();


    public ReportData(String extension) {
        this.extension = extension;
    }


    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public boolean isIncludeToc() {
        return includeToc;
    }

    public void setIncludeToc(boolean includeToc) {
        this.includeToc = includeToc;
    }

    /**
     * Returns the held list itself, so adding to it changes this report.
     */
    public List<SectionDTO> getSections() {
        return sectionDTOS;
    }

    public void setSections(List<SectionDTO> sections) {
        this.sectionDTOS = sections;
    }

    public String getExtension() {
        return extension;
    }
}
