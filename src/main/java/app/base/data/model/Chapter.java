/*
 * Plain holder for one chapter's data, with no logic; every string starts null and both ints start
 * at 0.
 */
package app.base.data.model;

public class Chapter {
    public String title;
    public int index;
    public String anchor;
    public String parentId;
    public int order;
    public String content;
    public String path;
    public String note;
    public String updatedAt;
    public String slug;
    public String pageRange;
    public String summary;
    public String href;
}
