/*
 * Plain holder for login fields; expireTime is stored as an int.
 */
package app.base.data.model;

public class LoginInfo {
    public String userName;
    public String token;
    public String password;
    public int expireTime;
}
