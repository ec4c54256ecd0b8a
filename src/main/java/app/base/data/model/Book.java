/*
 * Plain record of one book's metadata, with no logic. Numeric fields default to 0 or -1, and most
 * strings to "", but bookId, bookTitle, searchName, isbn and the author and page lists start null.
 */
package app.base.data.model;

import java.util.ArrayList;

public class Book {
    public String bookId;
    public String bookTitle;
    public int bookType;
    public String searchName;
    public ArrayList<Author> authors;
    public int rating = 0;
    public int wordCount = 0;
    public int chapterCount = 0;
    public String isbn;
    public int readPercent = 0;
    public int favCount = 0;
    /**
     * Holds Serializable BookPage items; the list starts null.
     */
    public ArrayList<BookPage> pages;
    /**
     * sourceId, versionNo, publisherId and seriesId start at -1, unlike rating or wordCount, which
     * start at 0.
     */
    public int sourceId = -1;
    public int versionNo = -1;
    public int publisherId = -1;
    public int seriesId = -1;
    public String publisher = "";
    public String language = "";
    public String edition = "";
    public String pubDate = "";
    public String fileType = "";
    public String downloadUrl = "";
    public String keywords = "";
    public String extension = "";
    public String editor = "";
    public String printRun = "";
    public String sortName = "";
    public String filePath = "";
    public String fileSize = "";
    public String reviewText = "";
    public String shortDesc = "";
    public String genre = "";
    public String format = "";
    public String thumbnail = "";
    public String copyright = "";
    public String stockNote = "";
    public String illustrator = "";
    public String fileHash = "";
    public String seller = "";
    public String tagLine = "";
    /**
     * lastOpenPage, pageTotal and priceCents also start at -1, so a check for 0 will not treat
     * them as unset.
     */
    public int lastOpenPage = -1;
    public String series = "";
    public int pageTotal = -1;
    public int priceCents = -1;
    public String translator = "";
    public String edition2 = "";
    public String description = "";
}
