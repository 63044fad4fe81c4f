/*
 * Holds one history row exactly as the constructor receives it. There are no setters, so every
 * value stays as it was set at construction.
 */
package com.garvinor.sportstoto;

/**
 * One entry of the user's payment history: a ticket payment, a deposit or a withdrawal.
 */
public class PaymentHistoryItem {
    /**
     * Passed to NumberActivity as "request_id" when the row is tapped.
     */
    private int id;
    private String paymentMethod;
    private String requestType;
    /**
     * The amount the history list shows, formatted there to two decimals.
     */
    private double totalAmount;
    private double bigAmount;
    private double smallAmount;
    private String transactionId;
    private String senderAddress;
    private String status;
    private String adminNotes;
    /**
     * Kept as a string and handed on unchanged to NumberActivity, so any leading zeros survive.
     */
    private String luckyNumber;
    /**
     * Shown as it is; any formatting happens before construction.
     */
    private String formattedDate;
    private String updatedAt;

    public PaymentHistoryItem(int id, String paymentMethod, String requestType, double totalAmount,
            double bigAmount, double smallAmount, String transactionId, String senderAddress, String status,
            String adminNotes, String luckyNumber, String formattedDate, String updatedAt) {
        this.id = id;
        this.paymentMethod = paymentMethod;
        this.requestType = requestType;
        this.totalAmount = totalAmount;
        this.bigAmount = bigAmount;
        this.smallAmount = smallAmount;
        this.transactionId = transactionId;
        this.senderAddress = senderAddress;
        this.status = status;
        this.adminNotes = adminNotes;
        this.luckyNumber = luckyNumber;
        this.formattedDate = formattedDate;
        this.updatedAt = updatedAt;
    }

    public int getId() { return id; }
    public String getPaymentMethod() { return paymentMethod; }
    public String getRequestType() { return requestType; }
    public double getTotalAmount() { return totalAmount; }
    public String getStatus() { return status; }
    public String getAdminNotes() { return adminNotes; }
    public String getLuckyNumber() { return luckyNumber; }
    public String getFormattedDate() { return formattedDate; }
}
