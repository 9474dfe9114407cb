/*
 * Describes fingertip-triggered audio for one book as a tree in which pages hold frames. Each
 * frame carries a position, an audio set of background music, effect sounds and voice, and
 * optional extra data. A position is a shape type, a list of x/y points, a stroke style, a name
 * and a nickname. All nested classes are non-static inner classes, so each instance belongs to an
 * enclosing instance. Fields are private and read through getters, and the frame index is the only
 * value with a setter.
 */
package com.dravaren.vtbrsdk.model.audio;

import com.dravaren.basesdk.common.VTAudioBean;

import java.util.List;

/**
 * @Description FingerAudioBean 表示指尖的json model类
 */
public class FingerAudioBean {

    private long timestamp;
    private int bookId;
    private List<PagesBean> pages;

    public long getTimestamp() {
        return timestamp;
    }

    public int getBookId() {
        return bookId;
    }

    public List<PagesBean> getPages() {
        return pages;
    }

    public class PagesBean {
        private int pageId;
        private List<FramesBean> frames;

        public int getPageId() {
            return pageId;
        }

        public List<FramesBean> getFrames() {
            return frames;
        }

        /**
         * frameId and index start at -1 and extraData at null, so these values mean the frame was
         * given none. setIndex lets callers overwrite the index after the object is built.
         */
        public class FramesBean {
            private int frameType;
            private PositionBean position;
            private AudiosBean audios;
            private String extraData = null;
            private int frameId = -1;
            private int index = -1;

            public AudiosBean getAudios() {
                return audios;
            }

            public int getFrameType() {
                return frameType;
            }

            public PositionBean getPosition() {
                return position;
            }

            public String getExtraData() {
                return extraData;
            }

            public int getFrameId() {
                return frameId;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            /**
             * shapeType is a plain int whose meanings are not defined in this class. shape holds
             * the points as instances of the outer Shape class.
             */
            public class PositionBean {
                private int shapeType;
                private List<Shape> shape;
                private String strokeStyle;
                private String name;
                private String nickname;

                public String getStrokeStyle() {
                    return strokeStyle;
                }

                public String getName() {
                    return name;
                }

                public String getNickname() {
                    return nickname;
                }

                public int getShapeType() {
                    return shapeType;
                }

                public List<Shape> getShape() {
                    return shape;
                }
            }

            public class AudiosBean {
                private List<VTAudioBean> bgMusic;
                private List<VTAudioBean> effectSound;
                private List<VTAudioBean> voice;

                public List<VTAudioBean> getVoice() {
                    return voice;
                }

                public List<VTAudioBean> getBgMusic() {
                    return bgMusic;
                }

                public List<VTAudioBean> getEffectSound() {
                    return effectSound;
                }
            }
        }
    }

    /**
     * Declared on the outer class rather than inside PositionBean, so each point instance is tied
     * to a FingerAudioBean instance, not to a frame.
     */
    public class Shape {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }
}
