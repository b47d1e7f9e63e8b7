/*
 * A full-screen ListView that shows the frame names listed by the content server, labelling the
 * ones already downloaded. load() fetches the list on a worker thread and posts the result back,
 * where names and the adapter rows are rebuilt in the same order. A tap on a name that is not yet
 * downloaded starts download(), which fetches the four frame files on another thread, writes them
 * into the pip directory, then adds the name to the shared downloaded list on the main thread.
 * Both names and downloaded are only changed inside posted runnables, so list state is touched on
 * the UI thread alone.
 */
package com.jallera.snappicsquarephoto.pipserver;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jallera.snappicsquarephoto.api.ApiConfig;
import com.jallera.snappicsquarephoto.api.ApiServiceFactory;
import com.kj.photo.editing.lab.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The frames the content server offers ({"frames": [name, ...]} at BASE_URL + "pip/frames.json"),
 * the downloaded ones marked. A tap downloads the frame's folder BASE_URL + "pip/<name>/" (its four
 * files) into getPipDirectory(context, name).
 */
public class PipServerView extends ListView {

    public interface PipServerListener {
    }

    /**
     * The four files fetched and written per frame, in this order. conf.json is the file
     * PipItem.fromConfig later reads.
     */
    static final String[] FRAME_FILES = {"conf.json", "frame.png", "mask.png", "icon.png"};

    /**
     * The caller's list, shared: this view appends each finished download to it.
     */
    private final ArrayList<String> downloaded;
    /**
     * Index-aligned with the adapter rows, because refresh() adds one row per name in order. The
     * click handler relies on that to map a position to a name.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayAdapter<String> adapter;
    private PipServerListener listener;

    /** downloaded: folder names of the frames already in the pip directory; downloads are added to it. */
    public PipServerView(Context context, ArrayList<String> downloaded) {
        super(context);
        this.downloaded = downloaded;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a name that is already downloaded does nothing.
                if (!downloaded.contains(names.get(position))) {
                    download(names.get(position));
                }
            }
        });
    }

    public void setPipOnlineListener(PipServerListener listener) {
        this.listener = listener;
    }

    public static File getPipDirectory(Context context, String sub) {
        // An empty sub gives the pip root, which holds one folder per downloaded frame.
        return new File(context.getFilesDir(), "pip/" + sub);
    }

    /** Oldest first (PipActivity puts each one at index 1, so the newest ends up first). */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Files are ordered by modification time. Equal times fall back to the name, so
                // the order stays stable when timestamps match.
                int byDate = Long.compare(a.lastModified(), b.lastModified());
                return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
            }
        });
    }

    /** Fetches the frame list off the main thread, then shows it. */
    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed fetch or parse leaves this list empty, and an empty list is shown as a
                // connection error.
                final ArrayList<String> list = new ArrayList<String>();
                try {
                    JSONArray frames = new JSONObject(new String(fetch("frames.json"), "UTF-8")).getJSONArray("frames");
                    for (int i = 0; i < frames.length(); i++) {
                        list.add(frames.getString(i));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // Posting back to the view's thread keeps names and the adapter changes on the UI
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        names.clear();
                        names.addAll(list);
                        refresh();
                        // A server answer that lists zero frames also shows the error toast.
                        if (list.isEmpty()) {
                            Toast.makeText(getContext(), R.string.pip_lib_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void refresh() {
        adapter.clear();
        for (String name : names) {
            // Downloaded names are shown through the pip_server_downloaded format string instead
            // of the bare name.
            adapter.add(downloaded.contains(name) ? getContext().getString(R.string.pip_server_downloaded, name) : name);
        }
    }

    /** All four files are fetched before any is written, so a failed download leaves no folder. */
    private void download(final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                try {
                    // All files are held in memory first, so a fetch failure stops before the
                    // folder is created.
                    byte[][] data = new byte[FRAME_FILES.length][];
                    for (int i = 0; i < FRAME_FILES.length; i++) {
                        data[i] = fetch(name + "/" + FRAME_FILES[i]);
                    }
                    File dir = getPipDirectory(getContext(), name);
                    dir.mkdirs();
                    for (int i = 0; i < FRAME_FILES.length; i++) {
                        ApiServiceFactory.write(data[i], new File(dir, FRAME_FILES[i]));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
                // The result is copied into a final local so the posted runnable can read it.
                final boolean done = ok;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            // The name becomes downloaded only after all four writes succeed,
                            // which also blocks re-downloading it.
                            downloaded.add(name);
                            refresh();
                        } else {
                            Toast.makeText(getContext(), R.string.pip_lib_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] fetch(String path) throws IOException {
        // Paths are relative to BASE_URL + "pip/". For example, "square/mask.png" becomes BASE_URL
        // + "pip/square/mask.png".
        return ApiServiceFactory.fetch(new URL(ApiConfig.BASE_URL + "pip/" + path));
    }
}
