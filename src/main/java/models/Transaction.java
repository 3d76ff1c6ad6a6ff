/*
 * A Serializable transaction record filled through setters and passed between screens, e.g. as the
 * "transaction" extra that ContactUsActivity reads. Its Address and Courier members are
 * Serializable too, so the whole object can go in an Intent, and billing details are stored as
 * text for the same reason. Amounts are strings. Status is text plus separate boolean flags.
 * Shipping is two addresses, a courier, awbNumber and deliveryStatus.
 */
package models;

import org.json.JSONArray;

import java.io.Serializable;

public class Transaction implements Serializable {
    private int id;
    private String image;
    /**
     * productId is a string, while providerId and voucherId are ints.
     */
    private String productId;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    private String customerId;
    private String phone;
    private int quantity;
    /**
     * originalAmount and priceStr stay strings as received, and no arithmetic is done on them
     * here.
     */
    private String originalAmount;
    private String priceStr;
    private String date;
    /**
     * status is free text, and success, inProcess, waitingPayment, refund and expired are
     * independent flags. Nothing here keeps them consistent with status or with each other.
     */
    private String status;
    /**
     * Every String field starts null and every int starts 0 until its setter runs.
     */
    private String sn;
    /** The "billing_details" array as JSON text: a JSONArray is not Serializable. */
    private String billingInfo;
    private String statusInfo;
    /**
     * expiredTime is a string and is never compared with the expired flag here.
     */
    private String expiredTime;
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    /**
     * Address and Courier must stay Serializable, or serializing a Transaction that holds them
     * throws NotSerializableException.
     */
    private Address shippingFrom;
    private Address shippingTo;
    private Courier courier;
    private String awbNumber;
    private String deliveryStatus;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setImage(String image) { this.image = image; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public void setProviderId(int providerId) { this.providerId = providerId; }
    public String getProviderName() { return providerName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    public int getVoucherId() { return voucherId; }
    public void setVoucherId(int voucherId) { this.voucherId = voucherId; }
    public String getVoucherName() { return voucherName; }
    public void setVoucherName(String voucherName) { this.voucherName = voucherName; }
    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getPaymentId() { return paymentId; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public String getPaymentLogo() { return paymentLogo; }
    public void setPaymentLogo(String paymentLogo) { this.paymentLogo = paymentLogo; }
    public String getPaymentName() { return paymentName; }
    public void setPaymentName(String paymentName) { this.paymentName = paymentName; }
    public String getCustomerId() { return customerId; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public String getOriginalAmount() { return originalAmount; }
    public void setOriginalAmount(String originalAmount) { this.originalAmount = originalAmount; }
    public String getPriceStr() { return priceStr; }
    public void setPriceStr(String priceStr) { this.priceStr = priceStr; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getSn() { return sn; }
    public void setSn(String sn) { this.sn = sn; }
    /**
     * Stores the array's compact JSON text, e.g. [{"a":1}], which new JSONArray(text) turns back
     * into an array. A null argument throws NullPointerException.
     */
    public void setBillingDetails(JSONArray billingDetails) { this.billingInfo = billingDetails.toString(); }
    /**
     * Null until setBillingDetails runs.
     */
    public String getBillingInfo() { return billingInfo; }
    public String getStatusInfo() { return statusInfo; }
    public void setStatusInfo(String statusInfo) { this.statusInfo = statusInfo; }
    public String getExpiredTime() { return expiredTime; }
    public void setExpiredTime(String expiredTime) { this.expiredTime = expiredTime; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isInProcess() { return inProcess; }
    public void setInProcess(boolean inProcess) { this.inProcess = inProcess; }
    public boolean isWaitingPayment() { return waitingPayment; }
    public void setWaitingPayment(boolean waitingPayment) { this.waitingPayment = waitingPayment; }
    public void setRefund(boolean refund) { this.refund = refund; }
    public void setExpired(boolean expired) { this.expired = expired; }
    /**
     * Returns the stored Address itself, so changes made through it change this transaction.
     */
    public Address getShippingFrom() { return shippingFrom; }
    public void setShippingFrom(Address shippingFrom) { this.shippingFrom = shippingFrom; }
    public Address getShippingTo() { return shippingTo; }
    public void setShippingTo(Address shippingTo) { this.shippingTo = shippingTo; }
    public Courier getCourier() { return courier; }
    public void setCourier(Courier courier) { this.courier = courier; }
    public String getAwbNumber() { return awbNumber; }
    public void setAwbNumber(String awbNumber) { this.awbNumber = awbNumber; }
    public String getDeliveryStatus() { return deliveryStatus; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }
}
