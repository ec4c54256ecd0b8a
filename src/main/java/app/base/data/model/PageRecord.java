/*
 * Generic record of fourteen public fields with no logic; strings start null, ints 0 and enabled
 * false.
 */
package app.base.data.model;

public class PageRecord {
    public String title;
    public String body;
    public int size;
    public String date;
    public String url;
    public int state;
    public String tag;
    public int count;
    public boolean enabled;
    public String key;
    public int level;
    public String extra;
    public String code;
    public String ref;
}
