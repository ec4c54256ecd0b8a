/*
 * Process-wide static state shared between screens: filter, sort, search key, selection indices,
 * counters and the loaded book, catalog, row and bookmark lists. Nothing here synchronizes access,
 * and each list starts null until other code assigns it.
 */
package app.base.data.model;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState {
    public static int offsetY = -100;
    public static String filter = "";
    public static int sortMode;
    public static String chosenLevels = "";
    public static String tempPath = "";
    public static String pictureBookName = "";
    /**
     * Lists stay null until assigned, so callers must check before iterating.
     */
    public static ArrayList<Book> books;
    public static ArrayList<Book> recentBooks;
    public static ArrayList<HashMap<String, Object>> rowData;
    public static int selectedPos;
    public static String rhymeVideoName = "";
    public static int pictureBookId;
    public static int loadedCount;
    public static String searchKey = "";
    /**
     * IDs are kept as strings and start as "0" rather than empty.
     */
    public static String currentId = "0";
    public static String pageId = "0";
    public static ArrayList<Catalog> catalogs;
    public static String rhymeUnitName = "";
    public static int rhymeUnitId;
    public static int pendingCount;
    /**
     * selectedIndex, lastIndex and wordIndex start at -1.
     */
    public static int selectedIndex = -1;
    public static int lastIndex = -1;
    public static String chosenUnitIds = "0";
    public static int wordIndex = -1;
    public static ArrayList<Bookmark> bookmarks;
    public static int readCount;
}
