package com.jallera.snappicsquarephoto.canvastext;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.jallera.snappicsquarephoto.sticker.StickerView;
import com.kj.photo.editing.lab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextRulesTest {
    @Test
    public void emptyTextAddsNothing() throws Exception {
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText("   ");
        activity.findViewById(R.id.text_panel_ok).performClick();
        assertEquals(0, overlays(activity).getChildCount());
    }

    @Test
    public void hasTextViewsSeesOnlyTexts() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.addView(new StickerView(container.getContext(), null, null));
        assertFalse(TextStickerHelper.hasTextViews(container));
        container.addView(new TextViewItem(container.getContext(), new TextData()));
        assertTrue(TextStickerHelper.hasTextViews(container));
    }

    @Test
    public void backClosesColourPanelThenTextInputThenStickerPanelThenGoesToSaving() throws Exception {
        copyStickers();
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_sticker).performClick();
        activity.findViewById(R.id.button_pip_text).performClick();
        activity.findViewById(R.id.text_panel_colour).performClick();
        View colours = activity.findViewById(R.id.text_panel_colours);

        activity.onBackPressed();
        assertEquals(View.GONE, colours.getVisibility());
        assertNotNull(activity.findViewById(R.id.text_panel_input));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.text_panel_input));
        assertNotNull(activity.findViewById(R.id.sticker_panel_grid));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.sticker_panel_grid));
        assertEquals(2, page(activity));
        activity.onBackPressed();
        assertTrue(((AlertDialog) field(activity, "dialog")).isShowing());
    }

    @Test
    public void stateRoundTripKeepsEachTextAndTakesAGivenPhotoMatrix() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        TextData moved = new TextData(), fixed = new TextData();
        moved.text = "a";
        moved.colour = Color.RED;
        moved.size = 40;
        moved.yPos = 100;
        moved.getMatrix().setRotate(30);
        moved.applyMatrix(new Matrix());
        fixed.text = "b";
        container.addView(new TextViewItem(container.getContext(), moved));
        container.addView(new TextViewItem(container.getContext(), fixed));
        Matrix photo = new Matrix();
        photo.setScale(2, 3);
        Bundle state = new Bundle();
        new TextStickerHelper().saveState(state, container, photo);

        FrameLayout restored = new FrameLayout(container.getContext());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new TextStickerHelper().restoreState(host, state, restored, R.id.pip_text_view_fragment_container, null);
        assertEquals(2, restored.getChildCount());
        TextData a = ((TextViewItem) restored.getChildAt(0)).getTextData();
        TextData b = ((TextViewItem) restored.getChildAt(1)).getTextData();
        assertEquals("a", a.text);
        assertEquals(Color.RED, a.colour);
        assertEquals(40, a.size, 0);
        assertEquals(100, a.yPos, 0);
        assertEquals(moved.getMatrix(), a.getMatrix());
        assertEquals(photo, a.canvasMatrix);
        assertFalse(a.isFixed());
        assertEquals("b", b.text);
        assertTrue(b.isFixed());
    }
}
