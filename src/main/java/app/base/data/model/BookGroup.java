/*
 * Pairs an hbMain.BookItem source with a named, collapsible list of entries; expanded starts false
 * and entries starts null.
 */
package app.base.data.model;

import com.nordetor.mjjqseyytbx.columns.huiben.hbMain;

import java.util.ArrayList;

public class BookGroup {
    public hbMain.BookItem source;
    public String name;
    public String code;
    public String owner;
    public boolean expanded = false;
    public ArrayList<GroupEntry> entries;

    /**
     * One row in a group; every boolean, visible included, starts false.
     */
    public static class GroupEntry {
        public String name;
        public String detail;
        public boolean deleted;
        public int position;
        public String hint;
        public String label;
        public String icon;
        public boolean selected;
        public boolean visible;
        public boolean checked;
    }
}
