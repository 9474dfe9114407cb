package com.dravaren.basesdk.recognize.alg;

/**
 * Plain Java stand-in for the maker's native upload decision, which is not part of this project.
 * <p>
 * It picks, for each frame, what to upload: 0 nothing, 1 book recognition (OCR) only, 2 finger
 * detection only, 3 both. Only settled frames are uploaded, and a still scene only once, except
 * that a requested re-recognition or a failed recognition asks for one more OCR upload at the next
 * still frame. Once a page is recognised, a large change uploads both and a small change (a hand or
 * finger) finger detection only.
 */
public class VTAlgorithmContext {
    /**
     * The last recognition succeeded and nothing asked to forget its page since.
     */
    private boolean mPageKnown = false;
    /**
     * An OCR upload is owed at the next still frame.
     */
    private boolean mOcrPending = false;

    /**
     * @param dstate      VTStateDetector state of the frame
     * @param deviceState 1 normal, 2 re-recognition requested
     * @param brsState    result of the last upload since the previous frame: 1 none, 2 fail,
     *                    4 success
     * @return 0 no upload, 1 OCR only, 2 finger only, 3 both
     */
    public int getUploadDst(int dstate, int deviceState, int brsState) {
        if (brsState == 4) {
            mPageKnown = true;
        } else if (brsState == 2) {
            mPageKnown = false;
            mOcrPending = true;
        }
        if (deviceState == 2) {
            mPageKnown = false;
            mOcrPending = true;
        }

        switch (dstate) {
            case VTStateDetector.STATE_SETTLED_NEW:
            case VTStateDetector.STATE_SETTLED_CHANGED:
                break;
            case VTStateDetector.STATE_STILL:
                if (!mOcrPending) {
                    return 0;
                }
                break;
            default: // first frame, moving
                return 0;
        }

        boolean ocrOwed = mOcrPending;
        mOcrPending = false;
        if (!mPageKnown) {
            return 1;
        }
        return dstate == VTStateDetector.STATE_SETTLED_CHANGED && !ocrOwed ? 2 : 3;
    }
}
