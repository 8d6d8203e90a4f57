/*
 * A node holding one fixed string of text, with type TEXT.
 */
package kd.macc.iba.report.simpleDTO;

public class TextNode extends MdBaseNode {
    private final String content;

    public TextNode(String content) {
        this.content = content;
    }

    @Override
    public String getType() {
        return "TEXT";
    }

    public String getContent() {
        return content;
    }
}
