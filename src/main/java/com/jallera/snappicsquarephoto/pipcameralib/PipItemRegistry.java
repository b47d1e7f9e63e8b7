package com.jallera.snappicsquarephoto.pipcameralib;

import com.kj.photo.editing.lab.R;

/** The built-in frames. Item 0 is "no frame": its image is only the list icon. */
public class PipItemRegistry {
    public static final PipItem[] items = {
            new PipItem(R.drawable.pip_none_icon, 0, 0, 0),
            // 400x400 frames; the masks cover their transparent windows
            new PipItem(R.drawable.pip_frame_square, R.drawable.pip_mask_square, 80, 80),
            new PipItem(R.drawable.pip_frame_circle, R.drawable.pip_mask_circle, 60, 60),
    };
}
