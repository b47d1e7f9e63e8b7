package com.jallera.snappicsquarephoto.sticker;

import com.jallera.snappicsquarephoto.canvastext.BaseData;

/** A sticker's place: its bitmap's top-left (xPos, yPos), then its matrix. */
public class StickerData extends BaseData {
    public float xPos, yPos;
}
