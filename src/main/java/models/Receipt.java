/*
 * Serializable receipt content that ShareActivity draws in order: date, title, subtitle, body
 * rows, a serial label and value, then footer. The subtitle and the serial pair are drawn only
 * when non-empty.
 */
package models;

import java.io.Serializable;
import java.util.ArrayList;

public class Receipt implements Serializable {
    private String date;
    private String title;
    private String subtitle;
    /**
     * Each row is label then value. A two-element row gets its value right-aligned with "{HARGA}"
     * replaced by the price, while other rows draw only the label.
     */
    private ArrayList<String[]> body;
    private String snLabel;
    private String snValue;
    /**
     * "normal" draws the serial value at size 24. Any other value, including null, draws it at 32
     * and bold.
     */
    private String snStyle;
    private String footer;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public ArrayList<String[]> getBody() { return body; }
    public void setBody(ArrayList<String[]> body) { this.body = body; }
    public String getSnLabel() { return snLabel; }
    public void setSnLabel(String snLabel) { this.snLabel = snLabel; }
    public String getSnValue() { return snValue; }
    public void setSnValue(String snValue) { this.snValue = snValue; }
    public String getSnStyle() { return snStyle; }
    public void setSnStyle(String snStyle) { this.snStyle = snStyle; }
    public String getFooter() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }
}
