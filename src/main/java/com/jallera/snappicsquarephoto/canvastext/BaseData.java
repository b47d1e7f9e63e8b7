package com.jallera.snappicsquarephoto.canvastext;

import android.graphics.Matrix;

/** What every overlay over the photo keeps: its place on screen and the photo's matrix it was last placed over. */
public class BaseData {
    final Matrix matrix = new Matrix();
    /** The photo's matrix at the overlay's last touch-up. */
    public final Matrix canvasMatrix = new Matrix();

    /** The overlay's place on screen (container coordinates); gestures change it in place. */
    public Matrix getMatrix() {
        return matrix;
    }

    /** Takes the photo's matrix (a copy: the caller may reuse its instance). */
    public void applyMatrix(Matrix photoMatrix) {
        canvasMatrix.set(photoMatrix);
    }
}
