package com.dravaren.vtbrsdk.audio.base;

/**
 * One audio to play, built through {@link Builder}.
 */
public class AudioItem {
    private String url;
    /**
     * Where url points: 1 an asset name, 2 a local file path, 3 a network URL.
     */
    private int srcType = 1;
    /**
     * Channel: 1 voice, 2 background music, 3 effect, 4 view click.
     */
    private int type = 1;
    private boolean loop;
    /**
     * Seconds from the start of the playlist.
     */
    private float startTime;
    private int priority;
    private int id;

    private AudioItem() {}

    public String getUrl() {
        return url;
    }

    public int getSrcType() {
        return srcType;
    }

    public int getType() {
        return type;
    }

    public boolean isLoop() {
        return loop;
    }

    public float getStartTime() {
        return startTime;
    }

    public int getPriority() {
        return priority;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "AudioItem{url=" + url + ", srcType=" + srcType + ", type=" + type + ", loop=" + loop
                + ", startTime=" + startTime + ", priority=" + priority + ", id=" + id + "}";
    }

    public static class Builder {
        private final AudioItem item = new AudioItem();

        public Builder setUrl(String url) {
            item.url = url;
            return this;
        }

        public Builder setSrcType(int srcType) {
            item.srcType = srcType;
            return this;
        }

        public Builder setType(int type) {
            item.type = type;
            return this;
        }

        public Builder setLoop(boolean loop) {
            item.loop = loop;
            return this;
        }

        public Builder setStartTime(float startTime) {
            item.startTime = startTime;
            return this;
        }

        public Builder setPriority(int priority) {
            item.priority = priority;
            return this;
        }

        public Builder setId(int id) {
            item.id = id;
            return this;
        }

        public AudioItem build() {
            return item;
        }
    }
}
