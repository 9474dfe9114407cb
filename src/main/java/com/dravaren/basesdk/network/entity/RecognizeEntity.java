/*
 * Models a recognition response with two independent results: fds, a predicted point with timing
 * figures, and brs, a book-and-page match with location, audio and performance data. Gson fills
 * every level by matching JSON keys to field names, which is why several fields keep the keys'
 * exact spelling, such as prediction_time, LocationData and LocationSuccess. Keys absent from the
 * JSON leave primitive fields at 0 or false and object fields null. JSON keys with no matching
 * field are dropped. Callers therefore null-check each nested bean before reading it. Every nested
 * class exposes getters only.
 */
package com.dravaren.basesdk.network.entity;

import com.dravaren.basesdk.common.VTAudioBean;

import java.util.List;

public class RecognizeEntity {

    /**
     * fds : {"prediction":{"x":288,"y":191},"prediction_time":0.0162014,"preprocess_time":0.00275135,"msg":"success","
     * code":0}
     * brs : {"data":{},"msg":"","code":0}
     */

    private FdsBean fds;
    /**
     * fds and brs are parsed independently; a response that carries only one of them leaves the
     * other getter returning null.
     */
    private BrsBean brs;

    public FdsBean getFds() {
        return fds;
    }

    public BrsBean getBrs() {
        return brs;
    }

    /**
     * Each sub-result carries its own code and msg pair. In the sample both codes are 0, with msg
     * success here and an empty msg for brs.
     */
    public class FdsBean {
        /**
         * prediction : {"x":288,"y":191}
         * prediction_time : 0.0162014
         * preprocess_time : 0.00275135
         * msg : success
         * code : 0
         */

        private PredictionBean prediction;
        /**
         * The two timing values are doubles because the JSON gives fractions such as 0.0162014.
         */
        private double prediction_time;
        private double preprocess_time;
        private String msg;
        private int code;
        /**
         * state and device do not appear in the sample, so they read 0 and null unless the server
         * sends them.
         */
        private int state;
        private String device;

        public String getMsg() {
            return msg;
        }

        public int getCode() {
            return code;
        }

        public double getPreprocess_time() {
            return preprocess_time;
        }

        /**
         * Returns null when the fds object has no prediction key, so check before calling getX or
         * getY.
         */
        public PredictionBean getPrediction() {
            return prediction;
        }

        public double getPrediction_time() {
            return prediction_time;
        }

        public int getState() {
            return state;
        }

        public String getDevice() {
            return device;
        }

        /**
         * The predicted point as two integers copied straight from the prediction object; in the
         * sample x is 288 and y is 191.
         */
        public class PredictionBean {
            /**
             * x : 288
             * y : 191
             */

            private int x;
            private int y;

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }
        }
    }

    /**
     * Wraps the match result. data stays null if the server omits it, while an empty object, as in
     * the documented form, yields a DataBean whose fields are all defaults.
     */
    public class BrsBean {
        /**
         * data : {"recType":0,"book":{"bookId":1854,"bookName":"10 THINGS YOU NEED TO KNOW BEFORE YOU GET MARRIED","mainPage":1,"author":"","isbn":"","description":"","publisher":"Unknown Publisher","securityId":"<securityId>","seriesTitle":"Unknown Series","thumbnailCoverImage":"","totalPage":350,"extraData":""},"page":{"bookId":1854,"pageId":339,"physicalIndex":350,"modelId":0,"type":1,"pagination":339,"imageId":"","audios":{"bgMusic":[],"voice":[],"effectSound":[]},"extraData":""},"LocationData":"{'rightPage':{'point':[[158,31],[378,54],[365,395],[148,390]],'pageNum':339},'leftPage':{'point':[[17,60],[146,49],[111,446],[12,463]],'pageNum':338}}","LocationSuccess":true,"imageId":"10 THINGS YOU NEED TO KNOW BEFORE YOU GET MARRIED","performance":{"imageSize":46449,"imageLocposCost":1193,"imageFineGrainPost":4,"imageTotalCost":319,"startAt":1596231136266,"vqCost":302,"topKCost":9,"queryIdCost":52,"featureCost":64,"imagePerformanceLogger":{"startAt":1596231136267,"imageSize":46449,"resize":26,"scale":32,"imageDecode":5,"rgbConversion":26,"imageLocpos":1193,"tempLoad":15,"tempInit":0,"nimageFineGrainedPreprocess":4,"fuocr":1,"fineGrained":310,"imageLocposCost":1193,"imageTotalCost":319,"featureCost":64,"vqCost":302,"topKCost":9,"queryIdCost":52,"getBookInfoCost":0,"spdCalCost":0},"sampleLogCost":0,"textOCRTime":0,"recognitionTotal":37,"textFineGrainTime":null},"similarBooks":[]}
         * msg :
         * code : 0
         */
        private DataBean data;
        private String msg;
        private int code;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * getBrs can itself return null, so both levels need a check before reading data.
         */
        public DataBean getData() {
            return data;
        }

        /**
         * Holds the match itself; of the sample's keys only those with matching fields below are
         * kept.
         */
        public class DataBean {
            /**
             * recType : 0
             * book : {"bookId":1854,"bookName":"10 THINGS YOU NEED TO KNOW BEFORE YOU GET MARRIED","mainPage":1,"author":"","isbn":"","description":"","publisher":"Unknown Publisher","securityId":"<securityId>","seriesTitle":"Unknown Series","thumbnailCoverImage":"","totalPage":350,"extraData":""}
             * page : {"bookId":1854,"pageId":339,"physicalIndex":350,"modelId":0,"type":1,"pagination":339,"imageId":"","audios":{"bgMusic":[],"voice":[],"effectSound":[]},"extraData":""}
             * LocationData : {'rightPage':{'point':[[158,31],[378,54],[365,395],[148,390]],'pageNum':339},'leftPage':{'point':[[17,60],[146,49],[111,446],[12,463]],'pageNum':338}}
             * LocationSuccess : true
             * imageId : 10 THINGS YOU NEED TO KNOW BEFORE YOU GET MARRIED
             * performance : {"imageSize":46449,"imageLocposCost":1193,"imageFineGrainPost":4,"imageTotalCost":319,"startAt":1596231136266,"vqCost":302,"topKCost":9,"queryIdCost":52,"featureCost":64,"imagePerformanceLogger":{"startAt":1596231136267,"imageSize":46449,"resize":26,"scale":32,"imageDecode":5,"rgbConversion":26,"imageLocpos":1193,"tempLoad":15,"tempInit":0,"nimageFineGrainedPreprocess":4,"fuocr":1,"fineGrained":310,"imageLocposCost":1193,"imageTotalCost":319,"featureCost":64,"vqCost":302,"topKCost":9,"queryIdCost":52,"getBookInfoCost":0,"spdCalCost":0},"sampleLogCost":0,"textOCRTime":0,"recognitionTotal":37,"textFineGrainTime":null}
             * similarBooks : []
             */

            private int recType;
            private BookBean book;
            private PageBean page;
            /**
             * The capitalized names match the JSON keys exactly. No serialized-name mapping is
             * used, so renaming either field would leave it at its default. LocationData arrives
             * as one string value, not a nested object, so it is kept unparsed.
             */
            private String LocationData;
            private boolean LocationSuccess;
            private String imageId;
            private PerformanceBean performance;
            private List<SimilarBooksBean> similarBooks;
            /**
             * predict is not in the sample and stays null unless sent.
             */
            private PredictBean predict;

            public PredictBean getPredict() {
                return predict;
            }

            /**
             * An empty array yields an empty list; a missing key yields null.
             */
            public List<SimilarBooksBean> getSimilarBooks() {
                return similarBooks;
            }

            public int getRecType() {
                return recType;
            }

            public String getImageId() {
                return imageId;
            }

            public PerformanceBean getPerformance() {
                return performance;
            }

            /**
             * Returns the raw text. Each page entry in the sample lists four [x, y] points and a
             * pageNum, which callers must parse themselves.
             */
            public String getLocationData() {
                return LocationData;
            }

            public BookBean getBook() {
                return book;
            }

            /**
             * Defaults to false when the key is absent, the same value as an explicit false.
             */
            public boolean isLocationSuccess() {
                return LocationSuccess;
            }

            public PageBean getPage() {
                return page;
            }

            /**
             * Holds a success flag and a category string; both keep their defaults, false and
             * null, when absent.
             */
            public class PredictBean {
                private boolean success;
                private String category;

                public boolean isSuccess() {
                    return success;
                }

                public String getCategory() {
                    return category;
                }
            }

            /**
             * Book metadata; the empty strings in the sample arrive as empty strings, not null.
             */
            public class BookBean {
                /**
                 * bookId : 1854
                 * bookName : 10 THINGS YOU NEED TO KNOW BEFORE YOU GET MARRIED
                 * mainPage : 1
                 * author :
                 * isbn :
                 * description :
                 * publisher : Unknown Publisher
                 * securityId : <securityId>
                 * seriesTitle : Unknown Series
                 * thumbnailCoverImage :
                 * totalPage : 350
                 * extraData :
                 */

                private String author;
                private int bookId;
                private String bookName;
                private String description;
                private String extraData;
                private String isbn;
                private int mainPage;
                private String publisher;
                private String securityId;
                private String seriesTitle;
                private String thumbnailCoverImage;
                private int totalPage;
                /**
                 * resourceType is absent from the sample and reads 0 unless sent.
                 */
                private int resourceType;

                public String getAuthor() {
                    return author;
                }

                /**
                 * bookId also appears on PageBean; both are filled independently, with no check
                 * that they match.
                 */
                public int getBookId() {
                    return bookId;
                }

                public String getBookName() {
                    return bookName;
                }

                public String getDescription() {
                    return description;
                }

                public String getExtraData() {
                    return extraData;
                }

                public String getIsbn() {
                    return isbn;
                }

                public int getMainPage() {
                    return mainPage;
                }

                public String getPublisher() {
                    return publisher;
                }

                public String getSecurityId() {
                    return securityId;
                }

                public String getSeriesTitle() {
                    return seriesTitle;
                }

                public String getThumbnailCoverImage() {
                    return thumbnailCoverImage;
                }

                public int getTotalPage() {
                    return totalPage;
                }

                public int getResourceType() {
                    return resourceType;
                }

                /**
                 * Strings are wrapped in single quotes, so an empty value prints as author=''
                 * while a null one prints as author='null'.
                 */
                @Override
                public String toString() {
                    return "BookBean{" +
                            "author='" + author + '\'' +
                            ", bookId=" + bookId +
                            ", bookName='" + bookName + '\'' +
                            ", description='" + description + '\'' +
                            ", extraData='" + extraData + '\'' +
                            ", isbn='" + isbn + '\'' +
                            ", mainPage=" + mainPage +
                            ", publisher='" + publisher + '\'' +
                            ", securityId='" + securityId + '\'' +
                            ", seriesTitle='" + seriesTitle + '\'' +
                            ", thumbnailCoverImage='" + thumbnailCoverImage + '\'' +
                            ", totalPage=" + totalPage +
                            ", resourceType=" + resourceType +
                            '}';
                }
            }

            /**
             * Describes the matched page. pageId, pagination and physicalIndex are separate
             * fields, with sample values 339, 339 and 350, and none is derived from another.
             */
            public class PageBean {
                /**
                 * bookId : 1854
                 * pageId : 339
                 * physicalIndex : 350
                 * modelId : 0
                 * type : 1
                 * pagination : 339
                 * imageId :
                 * audios : {"bgMusic":[],"voice":[],"effectSound":[]}
                 * extraData :
                 */

                private int pageId;
                private int bookId;
                private int modelId;
                private int type;
                private int pagination;
                private String imageId;
                /**
                 * audios is a nested object whose three arrays each become a list of VTAudioBean.
                 */
                private AudiosBean audios;
                private String extraData;
                private int physicalIndex;

                public int getPageId() {
                    return pageId;
                }

                public int getBookId() {
                    return bookId;
                }

                public int getModelId() {
                    return modelId;
                }

                public int getType() {
                    return type;
                }

                public int getPagination() {
                    return pagination;
                }

                public String getImageId() {
                    return imageId;
                }

                public String getExtraData() {
                    return extraData;
                }

                public int getPhysicalIndex() {
                    return physicalIndex;
                }

                public AudiosBean getAudios() {
                    return audios;
                }

                /**
                 * Each list is empty when its array is empty and null when its key is missing.
                 */
                public class AudiosBean {
                    private List<VTAudioBean> bgMusic;
                    private List<VTAudioBean> voice;
                    private List<VTAudioBean> effectSound;

                    public List<VTAudioBean> getVoice() {
                        return voice;
                    }

                    public List<VTAudioBean> getEffectSound() {
                        return effectSound;
                    }

                    public List<VTAudioBean> getBgMusic() {
                        return bgMusic;
                    }
                }
            }

            /**
             * Only a subset of the performance keys has fields here; the rest, such as vqCost at
             * this level, are dropped during parsing.
             */
            public class PerformanceBean {
                /**
                 * imageSize : 46449
                 * imageLocposCost : 1193
                 * imageFineGrainPost : 4
                 * imageTotalCost : 319
                 * startAt : 1596231136266
                 * vqCost : 302
                 * topKCost : 9
                 * queryIdCost : 52
                 * featureCost : 64
                 * imagePerformanceLogger : {"startAt":1596231136267,"imageSize":46449,"resize":26,"scale":32,
                 * "imageDecode":5,"rgbConversion":26,"imageLocpos":1193,"tempLoad":15,"tempInit":0,
                 *              "nimageFineGrainedPreprocess":4,"fuocr":1,"fineGrained":310,"imageLocposCost":1193,
                 *              "imageTotalCost":319,"featureCost":64,"vqCost":302,"topKCost":9,"queryIdCost":52,
                 *              "getBookInfoCost":0,"spdCalCost":0}
                 * sampleLogCost : 0
                 * textOCRTime : 0
                 * recognitionTotal : 37
                 * textFineGrainTime : null
                 */

                private int imageSize;
                /**
                 * startAt is a long because 13-digit values such as those in the sample exceed the
                 * int range.
                 */
                private long startAt;
                private ImagePerformanceLoggerBean imagePerformanceLogger;
                private int sampleLogCost;
                private int textOCRTime;
                private int recognitionTotal;
                /**
                 * Declared as Object because the sample value is null. Gson fills an Object field
                 * with a Double for a number, a String for text, or a map or list for nested JSON.
                 */
                private Object textFineGrainTime;

                public int getImageSize() {
                    return imageSize;
                }

                public long getStartAt() {
                    return startAt;
                }

                public int getSampleLogCost() {
                    return sampleLogCost;
                }

                public int getTextOCRTime() {
                    return textOCRTime;
                }

                public Object getTextFineGrainTime() {
                    return textFineGrainTime;
                }

                /**
                 * Null when the nested logger object is absent.
                 */
                public ImagePerformanceLoggerBean getImagePerformanceLogger() {
                    return imagePerformanceLogger;
                }

                public int getRecognitionTotal() {
                    return recognitionTotal;
                }

                /**
                 * Per-stage figures from imagePerformanceLogger. Only the listed fields are kept,
                 * and every int defaults to 0 when its key is missing.
                 */
                public class ImagePerformanceLoggerBean {
                    /**
                     * startAt : 1596231136267
                     * imageSize : 46449
                     * resize : 26
                     * scale : 32
                     * imageDecode : 5
                     * rgbConversion : 26
                     * imageLocpos : 1193
                     * tempLoad : 15
                     * tempInit : 0
                     * nimageFineGrainedPreprocess : 4
                     * fuocr : 1
                     * fineGrained : 310
                     * imageLocposCost : 1193
                     * imageTotalCost : 319
                     * featureCost : 64
                     * vqCost : 302
                     * topKCost : 9
                     * queryIdCost : 52
                     * getBookInfoCost : 0
                     * spdCalCost : 0
                     */

                    private long startAt;
                    /**
                     * The cost and load figures are plain ints copied from the JSON; no totals are
                     * computed from them.
                     */
                    private int featureCost;
                    private int vqCost;
                    private int topKCost;
                    private int queryIdCost;
                    private int tempLoad;
                    /**
                     * Gson fills a field only from a key at this nesting level, so
                     * imageFineGrainPost here is independent of the key of the same name one level
                     * up.
                     */
                    private int imageFineGrainPost;
                    private int imageTotalCost;
                    private int imageLocposCost;
                    private int nimageFineGrainedPreprocess;

                    public long getStartAt() {
                        return startAt;
                    }

                    public int getFeatureCost() {
                        return featureCost;
                    }

                    public int getVqCost() {
                        return vqCost;
                    }

                    public int getTopKCost() {
                        return topKCost;
                    }

                    public int getQueryIdCost() {
                        return queryIdCost;
                    }

                    public int getTempLoad() {
                        return tempLoad;
                    }

                    public int getImageFineGrainPost() {
                        return imageFineGrainPost;
                    }

                    public int getImageTotalCost() {
                        return imageTotalCost;
                    }

                    public int getImageLocposCost() {
                        return imageLocposCost;
                    }

                    public int getNimageFineGrainedPreprocess() {
                        return nimageFineGrainedPreprocess;
                    }
                }
            }

            /**
             * One alternative book entry holding bookId, priority and repoId; the sample's
             * similarBooks list is empty, so it shows no values for them.
             */
            public class SimilarBooksBean {

                private int bookId;
                private int priority;
                private int repoId;

                public int getBookId() {
                    return bookId;
                }

                public int getPriority() {
                    return priority;
                }

                public int getRepoId() {
                    return repoId;
                }

                /**
                 * With bookId 5, priority 1 and repoId 2 this prints SimilarBooksBean{bookId=5,
                 * priority=1, repoId=2}.
                 */
                @Override
                public String toString() {
                    return "SimilarBooksBean{" +
                            "bookId=" + bookId +
                            ", priority=" + priority +
                            ", repoId=" + repoId +
                            '}';
                }
            }
        }
    }
}
