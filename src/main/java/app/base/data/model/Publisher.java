/*
 * Plain holder for a publisher; active and hidden both start false.
 */
package app.base.data.model;

public class Publisher {
    public String name;
    public boolean active = false;
    public boolean hidden = false;
    public String address;
}
