/*
 * Simple book summary whose text fields, rating included, start as empty strings rather than null.
 */
package app.base.data.model;

public class BookInfo2 {
    public String title = "";
    public String author = "";
    public String rating = "";
    public String cover = "";
    public String category = "";
    public String tags = "";
    public String intro = "";
}
