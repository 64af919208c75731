package com.synerix.king.Models;

/**
 * One banner of the config's "banners" list: an HTML caption, an image or .mp4 file name under
 * domain/admin/slider/, and the link opened on a tap.
 */
public class BannersModel {
    String text, image, onclick;

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getOnclick() {
        return onclick;
    }
}
