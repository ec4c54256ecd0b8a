/*
 * Plain record of one favorite book; pinned starts false.
 */
package app.base.data.model;

public class Favorite {
    public String bookTitle;
    public int addTime;
    public String bookId;
    public boolean pinned;
    public String coverUrl;
}
