/*
 * A run of text with a bold flag, both fixed when it is built.
 */
package kd.macc.iba.report.simpleDTO;

public class TextSegment {
    private final String content;
    private final boolean isBold;

    public TextSegment(String content, boolean isBold) {
        this.content = content;
        this.isBold = isBold;
    }

    public String getContent() {
        return content;
    }

    public boolean isBold() {
        return isBold;
    }

    /**
     * A bold run is wrapped in double asterisks, so "Total" becomes **Total**, and a plain run
     * returns its content unchanged.
     */
    @Override
    public String toString() {
        return isBold ? "**" + content + "**" : content;
    }
}
