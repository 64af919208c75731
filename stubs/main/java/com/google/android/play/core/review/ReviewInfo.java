/* Stand-in for the old Play Core library (an app-store service that cannot be had here): no store is present, so every task fails. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
