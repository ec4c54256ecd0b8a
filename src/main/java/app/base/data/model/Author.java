/*
 * Plain holder for one author's details; verified starts false and the strings start null.
 */
package app.base.data.model;

public class Author {
    public String name;
    public String country;
    public String bio;
    public String avatar;
    public boolean verified = false;
}
