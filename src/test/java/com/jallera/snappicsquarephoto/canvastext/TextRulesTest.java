package com.jallera.snappicsquarephoto.canvastext;

import static com.jallera.snappicsquarephoto.sticker.PipTestSupport.*;
import static org.junit.Assert.*;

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

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    @Test
    public void emptyTextAddsNothing() throws Exception {
        PipActivity activity = startPip().get();
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.text_panel_input)).setText(" ");
        activity.findViewById(R.id.text_panel_ok).performClick();
        assertEquals(0, overlays(activity).getChildCount());
        assertNull(activity.findViewById(R.id.text_panel_input));
    }

    @Test
    public void backClosesColoursThenTextInputThenStickerPanelThenAsksToSave() throws Exception {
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
        assertNull(field(activity, "dialog"));
        activity.onBackPressed();
        assertTrue(((AlertDialog) field(activity, "dialog")).isShowing());
    }

    @Test
    public void hasTextViewsAndStateRoundTrip() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.addView(new StickerView(host, null, null));
        assertFalse(TextStickerHelper.hasTextViews(container));
        TextData moved = new TextData(), fixed = new TextData();
        moved.text = "a";
        moved.colour = Color.RED;
        moved.size = 40;
        moved.yPos = 100;
        moved.getMatrix().setRotate(30);
        fixed.text = "b";
        container.addView(new TextViewItem(host, moved));
        container.addView(new TextViewItem(host, fixed));
        assertTrue(TextStickerHelper.hasTextViews(container));
        Matrix photo = new Matrix();
        photo.setScale(2, 3);
        Bundle state = new Bundle();
        new TextStickerHelper().saveState(state, container, photo);

        FrameLayout restored = new FrameLayout(host);
        new TextStickerHelper().restoreState(host, state, restored, R.id.pip_text_view_fragment_container, null);
        assertEquals(2, restored.getChildCount());
        TextData a = ((TextViewItem) restored.getChildAt(0)).getTextData();
        assertEquals("a " + Color.RED + " 40.0 100.0", a.text + " " + a.colour + " " + a.size + " " + a.yPos);
        assertEquals(moved.getMatrix(), a.getMatrix());
        assertEquals(photo, a.canvasMatrix);
        assertFalse(a.isFixed());
        assertTrue(((TextViewItem) restored.getChildAt(1)).getTextData().isFixed());
    }
}
