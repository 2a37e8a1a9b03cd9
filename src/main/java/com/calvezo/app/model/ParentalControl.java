package com.calvezo.app.model;

/**
 * Plain holder of the parental level: the highest content rating allowed, 0 for no limit.
 */
public class ParentalControl {

    private int mAllowedContentRating = 0;

    public int getAllowedContentRating() {
        return mAllowedContentRating;
    }

    public void setAllowedContentRating(int allowedContentRating) {
        mAllowedContentRating = allowedContentRating;
    }
}
