/*
 * One fixed table-of-contents line: its title, nesting level, the bookmark it points to and its
 * page number.
 */
package kd.macc.iba.report.simpleDTO;

public class TocEntry {
    private final String title;
    private final int level;
    private final String bookmarkId;
    private final int pageNumber; // 页码

    /**
     * In the parameters, bookmarkId comes before level, which differs from the field order.
     */
    public TocEntry(String title, String bookmarkId, int level, int pageNumber) {
        this.title = title;
        this.bookmarkId = bookmarkId;
        this.level = level;
        this.pageNumber = pageNumber;
    }

    public String getTitle() {
        return title;
    }

    public int getLevel() {
        return level;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
