/*
 * One heading of a Markdown text and the text below it up to the next heading, with the headings
 * nested under it; the root (level 0) holds the text before the first heading. A text that does
 * not read as Markdown is one node flagged as not Markdown.
 */
package kd.macc.iba.report.simpleDTO;

import java.util.ArrayList;
import java.util.List;

public class MarkdownNode {
    private final String title;
    private String content;
    private final int level;
    private final boolean markdownFormat;
    private final List<MarkdownNode> children = new ArrayList<>();

    public MarkdownNode(String title, String content, int level, boolean markdownFormat) {
        this.title = title;
        this.content = content;
        this.level = level;
        this.markdownFormat = markdownFormat;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLevel() {
        return level;
    }

    public boolean isMarkdownFormat() {
        return markdownFormat;
    }

    public List<MarkdownNode> getChildren() {
        return children;
    }

    public void addChild(MarkdownNode child) {
        children.add(child);
    }
}
