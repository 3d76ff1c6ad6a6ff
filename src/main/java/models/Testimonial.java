/*
 * A testimonial record filled through setters with name, phone, message, a published flag, a
 * numeric timestamp and a date string. The id and published flag have setters but no getters.
 */
package models;

public class Testimonial {
    private int id;
    private String name;
    private String phone;
    private boolean published;
    private String message;
    private long timestamp;
    /**
     * Kept separately from timestamp; nothing here derives one from the other.
     */
    private String date;

    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setPublished(boolean published) { this.published = published; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    /** Unix seconds. */
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
