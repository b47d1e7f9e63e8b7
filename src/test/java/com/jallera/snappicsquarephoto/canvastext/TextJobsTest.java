package com.jallera.snappicsquarephoto.canvastext;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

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
    /** Types the text, picks preset colour 7 and presses OK. */
    static void addText(PipActivity activity, String text) {
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText(text);
        activity.findViewById(R.id.text_panel_colour).performClick();
        ((LinearLayout) activity.findViewById(R.id.text_panel_colours)).getChildAt(7).performClick();
        activity.findViewById(R.id.text_panel_ok).performClick();
    }

    @Test
    public void textButtonTypesColoursAndAddsADraggableText() throws Exception {
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_text).performClick();
        assertEquals(2, page(activity));
        addText(activity, "Hello");
        assertNull(activity.findViewById(R.id.text_panel_input));
        TextData data = ((TextViewItem) overlays(activity).getChildAt(0)).getTextData();
        assertEquals("Hello", data.text);
        assertEquals(PresetColors.presetColors[7], data.colour);

        FrameLayout overlays = overlays(activity);
        drag(activity, overlays.getWidth() / 2f, data.yPos - 5, 25, -40);
        float[] moved = new float[2];
        data.getMatrix().mapPoints(moved);
        assertEquals(25, moved[0], 0.01f);
        assertEquals(-40, moved[1], 0.01f);
    }

    @Test
    public void touchUpGivesEachOverlayThePhotoMatrix() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        StickerView sticker = addSticker(activity);
        float x = overlays(activity).getWidth() / 2f, y = overlays(activity).getHeight() / 2f;
        drag(activity, x, y, 5, -150);
        addText(activity, "Hi");
        TextData text = ((TextViewItem) overlays(activity).getChildAt(1)).getTextData();
        drag(activity, x, text.yPos - 5, 5, 5);
        Matrix photo = (Matrix) field(activity, "imageMatrix");
        assertTrue(!photo.isIdentity());
        assertEquals(photo, sticker.getStickerData().canvasMatrix);
        assertEquals(photo, text.canvasMatrix);
    }

    @Test
    public void rotationBringsTextsBackOnceWithWorkingPanels() throws Exception {
        copyStickers();
        ActivityController<PipActivity> controller = startPip();
        addSticker(controller.get());
        addText(controller.get(), "Turn");
        TextData before = ((TextViewItem) overlays(controller.get()).getChildAt(1)).getTextData();
        drag(controller.get(), overlays(controller.get()).getWidth() / 2f, before.yPos - 5, 30, 20);
        controller.get().findViewById(R.id.button_pip_text).performClick();
        ((EditText) controller.get().findViewById(R.id.text_panel_input)).setText("Again");
        controller.get().findViewById(R.id.button_pip_sticker).performClick();

        controller.recreate();
        idle();
        PipActivity activity = controller.get();
        FrameLayout overlays = overlays(activity);
        assertEquals(2, overlays.getChildCount());
        assertTrue(overlays.getChildAt(0) instanceof StickerView);
        TextData after = ((TextViewItem) overlays.getChildAt(1)).getTextData();
        assertEquals("Turn", after.text);
        assertEquals(before.colour, after.colour);
        assertEquals(before.getMatrix(), after.getMatrix());

        activity.findViewById(R.id.text_panel_ok).performClick();
        assertEquals("Again", ((TextViewItem) overlays.getChildAt(2)).getTextData().text);
        GridView grid = (GridView) activity.findViewById(R.id.sticker_panel_grid);
        grid.performItemClick(null, 0, 0);
        assertEquals(4, overlays.getChildCount());
    }
}
