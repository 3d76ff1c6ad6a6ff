/*
 * A Serializable account profile filled through setters. The balance is kept both as an int and as
 * a separate string, and only the display name is read back here.
 */
package models;

import java.io.Serializable;

public class Account implements Serializable {
    private int id;
    private String username;
    private String name;
    private String email;
    private String phone;
    private int balance;
    private String balanceStr;

    public void setId(int id) { this.id = id; }
    public void setUsername(String username) { this.username = username; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setBalance(int balance) { this.balance = balance; }
    public void setBalanceStr(String balanceStr) { this.balanceStr = balanceStr; }

    /** The account's name, or its username when the name is empty. */
    public String getDisplayName() {
        // Null and empty names both fall back to the username, which can itself be null.
        return name == null || name.isEmpty() ? username : name;
    }
}
