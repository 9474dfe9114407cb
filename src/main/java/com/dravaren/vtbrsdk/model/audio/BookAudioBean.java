/*
 * Models the book audio config file that BookAudioWrapper reads with Gson: a config timestamp, the
 * book id, and per-page lists of background music, effect sounds and voice. Fields are private and
 * exposed only through getters, apart from setBookId on the book entry.
 */
package com.dravaren.vtbrsdk.model.audio;

import com.dravaren.basesdk.common.VTAudioBean;

import java.util.List;

/**
 * @Description BookAudioBean 单独表示书籍音效的json model类
 */
public class BookAudioBean {

    /**
     * Read back through getTimestame; checkBookAudioResUpdatable treats a strictly larger server
     * timestamp as a newer config.
     */
    private long timestame;
    private BookBean book;
    private List<PagesBean> pages;

    public long getTimestame() {
        return timestame;
    }

    public BookBean getBook() {
        return book;
    }

    public List<PagesBean> getPages() {
        return pages;
    }

    public class BookBean {
        private int bookId;

        public int getBookId() {
            return bookId;
        }

        public void setBookId(int bookId) {
            this.bookId = bookId;
        }
    }

    /**
     * BookAudioWrapper keys these by pageId, and each list may be absent (null), in which case
     * that kind of audio is skipped for the page.
     */
    public class PagesBean {
        private int type;
        private List<VTAudioBean> bgMusic;
        private List<VTAudioBean> effectSound;
        private List<VTAudioBean> voice;
        private int pageId;

        public int getType() {
            return type;
        }

        public int getPageId() {
            return pageId;
        }

        public List<VTAudioBean> getBgMusic() {
            return bgMusic;
        }

        public List<VTAudioBean> getEffectSound() {
            return effectSound;
        }

        public List<VTAudioBean> getVoice() {
            return voice;
        }
    }
}
