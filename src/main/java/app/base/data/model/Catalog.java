/*
 * Plain holder for one catalog node: title, level, code, parent code and path.
 */
package app.base.data.model;

public class Catalog {
    public String title;
    public int level;
    public String name;
    public String code;
    public String parentCode;
    public String path;
    public String icon;
    public String remark;
}
