/*
 * Holds one payment option as five mutable strings: a method key, a display name, a payment
 * address, an icon class and a color. They are set in the constructor and can be changed through
 * setters, with no validation, so null or empty values pass through as given.
 */
package com.garvinor.sportstoto;

public class PaymentMethod {
    private String paymentMethod;
    private String displayName;
    private String paymentAddress;
    private String iconClass;
    private String color;
    
    /**
     * All five parameters are strings, so arguments passed in the wrong order still compile and
     * are stored as given.
     */
    public PaymentMethod(String paymentMethod, String displayName, String paymentAddress, String iconClass, String color) {
        this.paymentMethod = paymentMethod;
        this.displayName = displayName;
        this.paymentAddress = paymentAddress;
        this.iconClass = iconClass;
        this.color = color;
    }
    
    public String getPaymentMethod() { return paymentMethod; }
    public String getDisplayName() { return displayName; }
    public String getPaymentAddress() { return paymentAddress; }
    public String getIconClass() { return iconClass; }
    public String getColor() { return color; }
    
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setPaymentAddress(String paymentAddress) { this.paymentAddress = paymentAddress; }
    public void setIconClass(String iconClass) { this.iconClass = iconClass; }
    public void setColor(String color) { this.color = color; }
}
