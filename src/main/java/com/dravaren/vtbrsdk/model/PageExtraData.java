package com.dravaren.vtbrsdk.model;

import java.util.List;

/**
 * Model of a page's extra data: for each audio provider, the media tags of the page.
 */
public class PageExtraData {

    private List<ProvidersBean> providers;

    public List<ProvidersBean> getProviders() {
        return providers;
    }

    public static class ProvidersBean {

        private String name;
        private List<MediasBean> medias;

        public String getName() {
            return name;
        }

        public List<MediasBean> getMedias() {
            return medias;
        }

        public static class MediasBean {

            private String tag;

            public String getTag() {
                return tag;
            }
        }
    }
}
