package com.synerix.king.Chat.Models;

import java.util.List;

/**
 * Answer of the receipt sync: {"data": {"receipts": [{"id", "admin_delivered_at",
 * "admin_seen_at"}]}}.
 */
public class ReceiptResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private List<Receipt> receipts;

        public List<Receipt> getReceipts() {
            return receipts;
        }
    }

    /**
     * Delivery and seen times of one message; null or "" while not set.
     */
    public static class Receipt {

        private int id;
        private String admin_delivered_at;
        private String admin_seen_at;

        public int getId() {
            return id;
        }

        public String getAdmin_delivered_at() {
            return admin_delivered_at;
        }

        public String getAdmin_seen_at() {
            return admin_seen_at;
        }
    }
}
