/*
 * Manages the text panel fragment inside a host view and the TextViewItems it adds to an overlay
 * container. showTextPanel creates the panel once per host view and points it at the container;
 * the panel's OK builds a TextData, adds a full-size TextViewItem, then removes the panel. Across
 * a rotation, saveState flattens every text in the container into three parallel arrays and
 * restoreState rebuilds the items from them, after restoreTexts has pointed a fragment the manager
 * recreated at the new container. panelId is shared state: the find, close and restore calls all
 * look the panel up by it, so it must be set first.
 */
package com.jallera.snappicsquarephoto.canvastext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jallera.snappicsquarephoto.linecolorpicker.ColorChangeListener;
import com.jallera.snappicsquarephoto.linecolorpicker.PresetColors;
import com.kj.photo.editing.lab.R;

import java.util.ArrayList;

/**
 * The text panel (a fragment in the panel view: an input, its colour and OK) and the texts it adds
 * to the overlay container as TextViewItems, kept in the activity's state across a rotation.
 */
public class TextStickerHelper {
    /**
     * The three Bundle keys hold parallel arrays in container order: the texts, their colours, and
     * VALUE_COUNT floats for each.
     */
    static final String KEY_TEXTS = "text_sticker_texts", KEY_COLOURS = "text_sticker_colours",
            KEY_VALUES = "text_sticker_values";
    /** Floats kept per text: size, yPos, its matrix, the photo's matrix. */
    static final int VALUE_COUNT = 20;
    /**
     * Converted to pixels with the screen density when a text is added.
     */
    static final float TEXT_SIZE_DP = 32;

    /**
     * The view the panel fragment lives in; set by showTextPanel and restoreTexts and used by
     * every lookup.
     */
    int panelId;

    public void showTextPanel(FragmentActivity host, FrameLayout container, int panelId) {
        this.panelId = panelId;
        TextPanel panel = findPanel(host);
        if (panel == null) {
            panel = new TextPanel();
            // commitNow attaches the fragment at once, so a later findPanel in the same pass
            // already sees it.
            host.getSupportFragmentManager().beginTransaction().add(panelId, panel).commitNow();
        }
        // Set on every call, on a new or a reused panel, so OK adds to the container the caller
        // passes now.
        panel.container = container;
    }

    /** Closes the colour panel; false when it was not open. */
    public boolean closeTextPanel(FragmentActivity host) {
        TextPanel panel = findPanel(host);
        // The colour row counts as open only while visible; with no panel at all there is nothing
        // to close.
        if (panel == null || panel.colours.getVisibility() != View.VISIBLE) {
            return false;
        }
        panel.colours.setVisibility(View.GONE);
        return true;
    }

    /** Closes the text input; false when it was not open. */
    public boolean closeTextInput(FragmentActivity host) {
        TextPanel panel = findPanel(host);
        if (panel == null) {
            return false;
        }
        panel.close();
        return true;
    }

    public static boolean hasTextViews(FrameLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextViewItem) {
                return true;
            }
        }
        return false;
    }

    static Paint textPaint(TextData data) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(data.colour);
        paint.setTextSize(data.size);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /** Draws the text centred across width, at its yPos, in the canvas's current matrix. */
    public static void drawText(Canvas canvas, TextData data, int width) {
        // With centre alignment the x is the text's middle, so the text sits centred on width;
        // yPos is the baseline, not the top.
        canvas.drawText(data.text, width / 2f, data.yPos, textPaint(data));
    }

    /** Writes the container's texts into outState; a given photoMatrix is first taken by each of them. */
    public void saveState(Bundle outState, FrameLayout container, Matrix photoMatrix) {
        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<TextData> datas = new ArrayList<TextData>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextViewItem) {
                TextData data = ((TextViewItem) container.getChildAt(i)).getTextData();
                // Taking the photo matrix here stores it in canvasMatrix, which is written below
                // with the rest.
                if (photoMatrix != null) {
                    data.applyMatrix(photoMatrix);
                }
                texts.add(data.text);
                datas.add(data);
            }
        }
        int[] colours = new int[datas.size()];
        // Each text gets 20 floats: size at 0, yPos at 1, its own matrix at 2 to 10 and the
        // photo's matrix at 11 to 19; the second text, for instance, starts at 20 with its matrix
        // at 22 and the photo's at 31.
        float[] values = new float[datas.size() * VALUE_COUNT];
        // One 9-float buffer is reused for every matrix read; arraycopy moves its contents out
        // before the next read.
        float[] matrixValues = new float[9];
        for (int i = 0; i < datas.size(); i++) {
            TextData data = datas.get(i);
            colours[i] = data.colour;
            values[i * VALUE_COUNT] = data.size;
            values[i * VALUE_COUNT + 1] = data.yPos;
            data.getMatrix().getValues(matrixValues);
            System.arraycopy(matrixValues, 0, values, i * VALUE_COUNT + 2, 9);
            data.canvasMatrix.getValues(matrixValues);
            System.arraycopy(matrixValues, 0, values, i * VALUE_COUNT + 11, 9);
        }
        outState.putStringArrayList(KEY_TEXTS, texts);
        outState.putIntArray(KEY_COLOURS, colours);
        outState.putFloatArray(KEY_VALUES, values);
    }

    /** Adds the texts saveState wrote back to the container; a given photoMatrix is then taken by each. */
    public void restoreState(FragmentActivity host, Bundle savedState, FrameLayout container, int panelId,
            Matrix photoMatrix) {
        // The panel is reattached first, whether or not any texts were saved.
        restoreTexts(host, container, panelId);
        ArrayList<String> texts = savedState.getStringArrayList(KEY_TEXTS);
        // No texts key means saveState never wrote to this bundle, so nothing is added.
        if (texts == null) {
            return;
        }
        int[] colours = savedState.getIntArray(KEY_COLOURS);
        float[] values = savedState.getFloatArray(KEY_VALUES);
        float[] matrixValues = new float[9];
        // The loop reads the arrays at the same offsets saveState wrote them, so the texts come
        // back in their old order.
        for (int i = 0; i < texts.size(); i++) {
            TextData data = new TextData();
            data.text = texts.get(i);
            data.colour = colours[i];
            data.size = values[i * VALUE_COUNT];
            data.yPos = values[i * VALUE_COUNT + 1];
            System.arraycopy(values, i * VALUE_COUNT + 2, matrixValues, 0, 9);
            data.getMatrix().setValues(matrixValues);
            System.arraycopy(values, i * VALUE_COUNT + 11, matrixValues, 0, 9);
            data.canvasMatrix.setValues(matrixValues);
            if (photoMatrix != null) {
                data.applyMatrix(photoMatrix);
            }
            // Each item fills the container, since it draws its text across the container's full
            // width.
            container.addView(new TextViewItem(host, data), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** After a rotation: a text panel the fragment manager brought back adds to the new container. */
    public void restoreTexts(FragmentActivity host, FrameLayout container, int panelId) {
        this.panelId = panelId;
        TextPanel panel = findPanel(host);
        if (panel != null) {
            panel.container = container;
        }
    }

    TextPanel findPanel(FragmentActivity host) {
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(panelId);
        return fragment instanceof TextPanel ? (TextPanel) fragment : null;
    }

    /** The text input with its colour panel (a row of PresetColors.presetColors) and OK. */
    public static class TextPanel extends Fragment implements ColorChangeListener {
        static final String KEY_COLOUR = "colour";
        FrameLayout container;
        EditText input;
        LinearLayout colours;
        /**
         * White until a swatch is picked; a recreated panel gets its saved colour back below.
         */
        int colour = Color.WHITE;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.text_panel, parent, false);
            input = view.findViewById(R.id.text_panel_input);
            colours = view.findViewById(R.id.text_panel_colours);
            if (savedInstanceState != null) {
                colour = savedInstanceState.getInt(KEY_COLOUR);
            }
            input.setTextColor(colour);
            for (final int presetColour : PresetColors.presetColors) {
                View swatch = new View(getContext());
                swatch.setBackgroundColor(presetColour);
                swatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onColorChanged(presetColour);
                    }
                });
                // Width 0 with weight 1 gives every swatch an equal share of the row.
                colours.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            view.findViewById(R.id.text_panel_colour).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colours.setVisibility(View.VISIBLE);
                }
            });
            view.findViewById(R.id.text_panel_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addText();
                }
            });
            return view;
        }

        @Override
        public void onColorChanged(int color) {
            // The chosen colour is kept for the next added text and saved with the fragment's
            // state.
            colour = color;
            input.setTextColor(color);
            colours.setVisibility(View.GONE);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(KEY_COLOUR, colour);
        }

        /** OK: a typed text goes over the middle of the container in the chosen colour; an empty one adds nothing. */
        void addText() {
            String text = input.getText().toString();
            // Blank input, such as only spaces, adds nothing, though a kept text is stored
            // untrimmed.
            if (text.trim().length() > 0) {
                TextData data = new TextData();
                data.text = text;
                data.colour = colour;
                // 32 dp in pixels, e.g. 96 at density 3.
                data.size = TEXT_SIZE_DP * getResources().getDisplayMetrics().density;
                // The baseline goes to the vertical middle of the container's current height; the
                // text's own matrix stays identity until it is dragged.
                data.yPos = container.getHeight() / 2f;
                container.addView(new TextViewItem(getContext(), data), ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // The panel closes whether or not a text was added.
            close();
        }

        void close() {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
            // Removal is immediate, so findPanel returns null straight afterwards.
            getFragmentManager().beginTransaction().remove(this).commitNow();
        }
    }
}
