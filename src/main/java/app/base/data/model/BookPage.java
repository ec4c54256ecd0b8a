/*
 * Serializable record for one page or item of a book.
 */
package app.base.data.model;

import java.io.Serializable;

/**
 * With no serialVersionUID, the default ID is computed from the class, so changing its fields
 * breaks reading older serialized data.
 */
public class BookPage implements Serializable {
    public String content;
    public String path;
    public int index;
    public int type;
    public String title;
    public int sortOrder;
    public String subtitle;
    public boolean locked = false;
    public String url;
    /**
     * progress and groupId start at -1, and parentId starts as the string "-1", rather than 0 or
     * null.
     */
    public int progress = -1;
    public String parentId = "-1";
    public String createdAt;
    public int groupId = -1;
    public String note;
    public String summary;
    public boolean hidden = false;
    public String author;
    public String coverPath;
}
