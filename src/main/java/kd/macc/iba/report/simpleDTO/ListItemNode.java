/*
 * A list item node whose text is an ordered run of plain or bold segments, kept in the order they
 * are added, together with the symbol that starts the item.
 */
package kd.macc.iba.report.simpleDTO;

import java.util.ArrayList;
import java.util.List;

public class ListItemNode extends MdBaseNode {
    private final List<TextSegment> segments = new ArrayList<>();
    private String startSymbol; // 记录列表符号

    public void addSegment(String content, boolean isBold) {
        segments.add(new TextSegment(content, isBold));
    }

    @Override
    public String getType() {
        return "LIST_ITEM";
    }

    /**
     * Returns the live list, so a caller's changes alter this node.
     */
    public List<TextSegment> getSegments() {
        return segments;
    }

    public String getStartSymbol() {
        return startSymbol;
    }

    public void setStartSymbol(String startSymbol) {
        this.startSymbol = startSymbol;
    }
}
