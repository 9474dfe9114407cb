/*
 * Holds a device configuration response in which several settings arrive as JSON text inside
 * string fields. After Gson fills those strings, setup parses two of them into typed beans. The
 * getters for those beans fall back to default instances when parsing gave null or setup never
 * ran. Nested static constants supply the defaults.
 */
package com.dravaren.basesdk.network.entity;

import com.google.gson.Gson;

import java.util.List;

public class DeviceConfigEntity {

    /**
     * {   "availableResolution": [],
     *      "projectParams": "{}",
     *      "edgeAlgParam": "{}",
     *      "fixAlgParam": "{}",
     *      "cloudParam": "{"rotate":270,"flip_type":0,"comment0":"rotate:{0:0,1:90,2:180,3:270},flip_type:{-1: 180,others:0}"}",
     *      "imageConfigParam": [
     *                      { "name": "cartoon-zk-3", "id": 22,
     *                          "parameters":
     *                                 "{\"cartoon\":1,\"guideCancellation\":1,\"cssr\":1,\"guideMedical\":1,\"ifUpdate\":1}" },
     *                      { "id": 22, "name": "cartoon-zk-2", "parameters":
     *                                      "/{\"cartoon\":1,\"guideCancellation\":1,\"cssr\":1,\"guideMedical\":1,\"ifUpdate\":1}"
     *                      }
     *            ];
     *      "imageConfigId": 22,
     *      "availableParams": "[\"guideMedical\",\"guideCancellation\",\"cssr\",\"ifUpdate\"]",
     *      "serverStatus": 1
     * }
     */

    private String projectParams;
    /**
     * These strings, like projectParams above, carry JSON text nested inside the response rather
     * than JSON objects, so Gson stores them unparsed.
     */
    private String edgeAlgParam;
    private String fixAlgParam;
    private String cloudParam;
    private List<ImageConfigParam> imageConfigParam;

    /**
     * Typed views built by setup; they stay null until it runs.
     */
    private ProjectParams projectParamBean;
    private EdgeAlgParam edgeAlgParamBean;
    private FixAlgParam fixAlgParamBean;

    /**
     * Defaults for the parsed beans, used by their field initializers and by the RoiBean
     * constructor.
     */
    private static final int DEFAULT_OPEN_CAMERA_ID = 1;
    private static final boolean DEFAULT_IS_FINGER = false;
    private static final int DEFAULT_PREVIEW_WIDTH = 640;
    private static final int DEFAULT_PREVIEW_HEIGHT = 480;

    private static final int DEFAULT_ROI_X = 20;
    private static final int DEFAULT_ROI_Y = 40;
    private static final int DEFAULT_ROI_W = 600;
    private static final int DEFAULT_ROI_H = 280;

    /**
     * Call after Gson has filled the string fields. Each call reparses both strings with a new
     * Gson instance. A null string yields a null bean, which the getters below replace with
     * defaults, and a malformed string makes fromJson throw.
     */
    public void setup(){
        //default
        projectParamBean = new Gson().fromJson(projectParams, ProjectParams.class);
        edgeAlgParamBean = new Gson().fromJson(edgeAlgParam, EdgeAlgParam.class);
    }

    /**
     * While the parsed bean is null, returns a new default instance on every call: camera id 1,
     * isFinger false, preview 640 by 480.
     */
    public ProjectParams getProjectParam() {
        if(projectParamBean == null)
            return new ProjectParams();
        return projectParamBean;
    }

    /**
     * Same fallback as above, giving an roi of x 20, y 40, width 600, height 280.
     */
    public EdgeAlgParam getEdgeAlgParam() {
        if(edgeAlgParamBean == null)
            return new EdgeAlgParam();
        return edgeAlgParamBean;
    }

    /**
     * Returns the field directly, with no default instance when it is null.
     */
    public FixAlgParam getFixAlgParam(){
        return fixAlgParamBean;
    }

    /**
     * Returned as raw JSON text; it is not parsed into CloudParam here.
     */
    public String getCloudParam(){
        return cloudParam;
    }

    public List<ImageConfigParam> getImageConfigParam(){
        return imageConfigParam;
    }

    /**
     * One entry of imageConfigParam; its parameters value is again JSON text kept as a string.
     */
    public static class ImageConfigParam{
        private String name;
        private int id;
        private String parameters;
        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
        public String getParameters() {
            return parameters;
        }
    }

    public static class CloudParam{
        private int rotate;
        private int flip_type;
        private String comment0;

        public int getRotate() {
            return rotate;
        }

        public String getComment0() {
            return comment0;
        }

        public int getFlip_type() {
            return flip_type;
        }
    }

    /**
     * 指读参数
     */
    public static class ProjectParams {

        /**
         * Gson builds this class through its no-argument constructor, so these initializers run
         * and any key absent from projectParams keeps its default.
         */
        private int cameraId = DEFAULT_OPEN_CAMERA_ID;
        private boolean isFinger = DEFAULT_IS_FINGER;
        private PreviewSizeBean previewSize = new PreviewSizeBean();

        public static class PreviewSizeBean {
            private int width = DEFAULT_PREVIEW_WIDTH;
            private int height = DEFAULT_PREVIEW_HEIGHT;

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        public int getCameraId() {
            return cameraId;
        }

        public boolean isIsFinger() {
            return isFinger;
        }

        public PreviewSizeBean getPreviewSize() {
            return previewSize;
        }
    }

    public static class EdgeAlgParam {

        /**
         * roi : {"x":20,"y":40,"width":600,"height":280}
         */

        private RoiBean roi = new RoiBean();

        public static class RoiBean {
            private int x;
            private int y;
            private int width;
            private int height;

            /**
             * Defaults set here apply per key: an roi object in the JSON that lacks height keeps
             * height 280.
             */
            public RoiBean() {
                this.x = DEFAULT_ROI_X;
                this.y = DEFAULT_ROI_Y;
                this.width = DEFAULT_ROI_W;
                this.height = DEFAULT_ROI_H;
            }

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        public RoiBean getRoi() {
            return roi;
        }
    }

    public static class FixAlgParam {

    }
}
