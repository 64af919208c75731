/*
 * Carries one notification's title, text and the date and time it was added, all as strings with
 * getters and no setters.
 */
package com.synerix.king.Models;

/**
 * One entry of the dashboard's "Notifications" list.
 */
public class NotificationModel {
    String title, message, add_date, add_time;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAdd_date() {
        return add_date;
    }

    public String getAdd_time() {
        return add_time;
    }
}
