package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.BookInfoEntity;

/**
 * Callback for a book-info request; exactly one of the two methods reports the outcome.
 */
public interface BookInfoCallback {
    /**
     * Get book info success listener
     * @param bookInfo  book info
     */
    void onGetBookSuccess(BookInfoEntity bookInfo);
    /**
     * Get book info failure listener
     * @param errorCode errorCode
     * @param reason description
     */
    void onGetBookFail(int errorCode, String reason);
}
