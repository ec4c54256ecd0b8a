/*
 * Plain holder mixing text, key and rank with double weight and average values.
 */
package app.base.data.model;

public class Rating {
    public String text;
    public double weight;
    public String key;
    public boolean flag;
    public int rank;
    public double average;
    public String unit;
}
