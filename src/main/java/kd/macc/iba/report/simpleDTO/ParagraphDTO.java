/*
 * One paragraph of a report section: plain text (type "text", the default) or, of any other type,
 * a Base64 image held in its content.
 */
package kd.macc.iba.report.simpleDTO;

public class ParagraphDTO {
    private String type = "text";
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
