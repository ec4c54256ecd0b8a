/*
 * Plain mutable holder for one annotation's fields, with no logic; every string starts null and
 * every int zero.
 */
package app.base.data.model;

public class Annotation {
    public String bookName;
    public String text;
    public int color;
    public int start;
    public String marker;
    public String noteTitle;
    public String chapter;
    public String createTime;
    public String ext;
}
