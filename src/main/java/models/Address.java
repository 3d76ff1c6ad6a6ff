/*
 * A Serializable postal address filled through setters, so a Serializable Transaction can carry it
 * as shippingFrom or shippingTo. Province and city are each kept as an id and a name. The ids have
 * setters but no getters.
 */
package models;

import java.io.Serializable;

public class Address implements Serializable {
    private String name;
    private String phone;
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    /**
     * A string, so leading zeros and non-digit characters are kept as given.
     */
    private String postalCode;
    private String address;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setProvinceId(int provinceId) { this.provinceId = provinceId; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public void setCityId(int cityId) { this.cityId = cityId; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
}
