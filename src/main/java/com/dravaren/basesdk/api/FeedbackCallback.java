package com.dravaren.basesdk.api;

/**
 * Callback for a feedback submission; success carries no payload.
 */
public interface FeedbackCallback {
    /**
     * Feedback success
     */
    void onFeedbackSuccess();
    /**
     * Feedback failed
     * @param errorCode errorCode
     * @param reason description
     */
    void onFeedbackFail(int errorCode, String reason);

}
