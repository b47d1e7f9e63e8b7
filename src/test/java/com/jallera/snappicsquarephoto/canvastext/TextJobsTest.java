package com.jallera.snappicsquarephoto.canvastext;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.jallera.snappicsquarephoto.linecolorpicker.PresetColors;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.jallera.snappicsquarephoto.sticker.StickerView;
import com.kj.photo.editing.lab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextJobsTest {
    static TextData text(PipActivity activity, int index) {
        return ((TextViewItem) overlays(activity).getChildAt(index)).getTextData();
    }

    @Test
    public void typedTextInThePickedColourIsAddedAndDrags() throws Exception {
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_text).performClick();
        assertEquals(2, page(activity));
        addText(activity, "Hello");
        assertNull(activity.findViewById(R.id.text_panel_input));
        TextData data = text(activity, 0);
        assertEquals("Hello", data.text);
        assertEquals(PresetColors.presetColors[7], data.colour);

        drag(activity, overlays(activity).getWidth() / 2f, data.yPos - 5, 25, -40);
        Matrix moved = new Matrix();
        moved.setTranslate(25, -40);
        assertEquals(moved, data.getMatrix());
    }

    @Test
    public void touchUpGivesEachOverlayThePhotoMatrix() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        StickerView sticker = addSticker(activity);
        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 5, -150);
        addText(activity, "Hi");
        drag(activity, x, text(activity, 1).yPos - 5, 5, 5);
        Matrix photo = (Matrix) field(activity, "imageMatrix");
        assertFalse(photo.isIdentity());
        assertEquals(photo, sticker.getStickerData().canvasMatrix);
        assertEquals(photo, text(activity, 1).canvasMatrix);
    }

    @Test
    public void rotationBringsTextsBackOnceAndOpenPanelsStillWork() throws Exception {
        copyStickers();
        ActivityController<PipActivity> controller = startPip();
        PipActivity activity = controller.get();
        addSticker(activity);
        addText(activity, "Turn");
        TextData before = text(activity, 1);
        drag(activity, overlays(activity).getWidth() / 2f, before.yPos - 5, 30, 20);
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText("Again");
        activity.findViewById(R.id.button_pip_sticker).performClick();

        activity = controller.recreate().get();
        idle();
        FrameLayout overlays = overlays(activity);
        assertEquals(2, overlays.getChildCount());
        assertTrue(overlays.getChildAt(0) instanceof StickerView);
        TextData after = text(activity, 1);
        assertEquals("Turn", after.text);
        assertEquals(before.colour, after.colour);
        assertEquals(before.getMatrix(), after.getMatrix());

        activity.findViewById(R.id.text_panel_ok).performClick();
        assertEquals("Again", text(activity, 2).text);
        ((GridView) activity.findViewById(R.id.sticker_panel_grid)).performItemClick(null, 0, 0);
        assertEquals(4, overlays.getChildCount());
    }
}
