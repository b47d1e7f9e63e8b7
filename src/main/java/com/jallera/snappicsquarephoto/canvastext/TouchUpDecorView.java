package com.jallera.snappicsquarephoto.canvastext;

/** An overlay view that reports its data when the finger leaves it. */
public interface TouchUpDecorView {
    void setOnDecorateViewTouchUp(OnTouchUpListener listener);

    interface OnTouchUpListener {
        void onTouchUp(BaseData baseData);
    }
}
