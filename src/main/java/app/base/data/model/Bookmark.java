/*
 * Plain holder for one bookmark's book ID and position by offset, page and line.
 */
package app.base.data.model;

public class Bookmark {
    public String bookId;
    public int offset;
    public int page;
    public String time;
    public String name;
    public int line;
}
