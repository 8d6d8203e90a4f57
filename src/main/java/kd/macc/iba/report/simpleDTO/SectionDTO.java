/*
 * One section of a report: its heading title and level, the bookmark its table-of-contents entry
 * points to, its paragraphs (text and images), the Markdown nodes of its body and its subsections.
 * Its Word style is the heading style of its level.
 */
package kd.macc.iba.report.simpleDTO;

import java.util.ArrayList;
import java.util.List;

public class SectionDTO {
    private String title;
    private int level;
    private String bookmarkId;
    private final List<ParagraphDTO> paragraphs = new ArrayList<>();
    private List<MdBaseNode> markdownNodes = new ArrayList<>();
    private final List<SectionDTO> children = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public void setBookmarkId(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    public String getStyle() {
        return "Heading" + level;
    }

    public List<ParagraphDTO> getParagraphs() {
        return paragraphs;
    }

    public List<MdBaseNode> getMarkdownNodes() {
        return markdownNodes;
    }

    public void setMarkdownNodes(List<MdBaseNode> markdownNodes) {
        this.markdownNodes = markdownNodes;
    }

    public List<SectionDTO> getChildren() {
        return children;
    }
}
