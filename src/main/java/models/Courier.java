/*
 * A Serializable courier entry held by a Transaction: id, name, cost and etd, all strings set
 * through setters. The id has no getter.
 */
package models;

import java.io.Serializable;

public class Courier implements Serializable {
    private String id;
    private String name;
    private String cost;
    private String etd;

    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCost() { return cost; }
    public void setCost(String cost) { this.cost = cost; }
    public String getEtd() { return etd; }
    public void setEtd(String etd) { this.etd = etd; }
}
