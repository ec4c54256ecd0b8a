/*
 * Plain holder of progress fields; percent is not derived from current and total here.
 */
package app.base.data.model;

public class Progress {
    public String label;
    public int percent;
    public String message;
    public int current;
    public int total;
    public int step;
    public String status;
}
