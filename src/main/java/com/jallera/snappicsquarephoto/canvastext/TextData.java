package com.jallera.snappicsquarephoto.canvastext;

/** A text over the photo: drawn centred across the screen at yPos (its baseline), then through its matrix. */
public class TextData extends BaseData {
    public String text;
    public int colour;
    public float size;
    public float yPos;

    /** A text never moved has no matrix of its own and stays where it was put. */
    public boolean isFixed() {
        return matrix.isIdentity();
    }
}
