package com.synerix.king.Models;

/**
 * One number and its amount in the N-to-N list, stored as JSON under "ntonitems".
 */
public class NtoNModel {
    String number, amount;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
