/*
 * Holds one audio clip entry from a JSON response and orders clips by their start time.
 */
package com.dravaren.basesdk.common;

/**
 * JSON body
 * "res": [{
 * "loop": 0,
 * "fileName": "2.wav",
 * "clientFileName": "",
 * "startAt": 999
 * }]
 */
public class VTAudioBean implements Comparable<VTAudioBean>{
    private String fileName;
    private String clientFileName;
    private int type;
    private int loop;
    private float startAt = 0;
    private float startAt_f = 0;

    public String getFileName() {
        return fileName;
    }

    public String getClientFileName() {
        return clientFileName;
    }
    public int getLoop() {
        return loop;
    }

    /**
     * Returns the larger of the two start fields; example: startAt 2.5 and startAt_f 1.0 give 2.5,
     * and equal values give startAt_f.
     */
    public float getStartAt() {
        if(startAt_f >= startAt){
            return startAt_f;
        }
        return startAt;
    }

    public int getType() { return type; }

    /**
     * Ascending by getStartAt, judging the float difference by its sign only.
     */
    @Override
    public int compareTo(VTAudioBean other) {
        float diff = getStartAt() - other.getStartAt();
        if(diff > 0){
            return 1;
        }else if(diff == 0){
            return 0;
        }else{
            return -1;
        }
    }
}
