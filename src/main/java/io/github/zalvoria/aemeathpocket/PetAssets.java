/*
 * Loads the pet's sprite atlas image and its animation table from app assets once per process and
 * shares them through a lazily created instance. The table gives the cell size, the number of grid
 * columns and a list of named actions. Each action is a cyclic sequence of frame indices with
 * per-frame durations in milliseconds. Callers look up an action by id and ask it which frame to
 * show for a given elapsed time.
 */
package io.github.zalvoria.aemeathpocket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PetAssets {
    /**
     * One named animation, held as parallel arrays of atlas cell indices and how long each is
     * shown.
     */
    static final class Action {
        final String id;
        final String label;
        final int[] frames;
        final int[] durations;
        final int total;

        Action(JSONObject object) throws Exception {
            id = object.getString("id");
            label = object.getString("label");
            JSONArray frameArray = object.getJSONArray("frames");
            JSONArray durationArray = object.getJSONArray("durations");
            frames = new int[frameArray.length()];
            // Durations are read at the same indices as frames, so the durations array needs at
            // least as many entries; a shorter one makes getInt throw, and the constructor below
            // wraps that failure.
            durations = new int[frameArray.length()];
            int sum = 0;
            for (int i = 0; i < frames.length; i++) {
                frames[i] = frameArray.getInt(i);
                durations[i] = durationArray.getInt(i);
                sum += durations[i];
            }
            // The length of one full cycle in milliseconds.
            total = sum;
        }

        int frame(long elapsedMs) {
            // Negative elapsed time counts as 0, and the time wraps around the cycle; with
            // durations {100, 200} and elapsed 450, local is 150, the first frame's 100 is
            // subtracted, and 50 falls in the second frame.
            int local = (int) (Math.max(0L, elapsedMs) % total);
            for (int i = 0; i < frames.length; i++) {
                if (local < durations[i]) return frames[i];
                local -= durations[i];
            }
            return frames[frames.length - 1];
        }
    }

    private static PetAssets instance;
    final int width;
    final int height;
    final int columns;
    final Bitmap bitmap;
    final List<Action> actions = new ArrayList<>();

    private PetAssets(Context context) {
        try {
            JSONObject json = new JSONObject(read(context, "animations.json"));
            width = json.getInt("cellWidth");
            height = json.getInt("cellHeight");
            columns = json.getInt("columns");
            JSONArray array = json.getJSONArray("actions");
            for (int i = 0; i < array.length(); i++) actions.add(new Action(array.getJSONObject(i)));
            try (InputStream input = context.getAssets().open("pet-atlas.png")) {
                bitmap = BitmapFactory.decodeStream(input);
            }
            // BitmapFactory returns null rather than throwing when the stream cannot be decoded.
            if (bitmap == null) throw new IllegalStateException("Cannot decode pet atlas");
        } catch (Exception error) {
            // JSON, asset and decoding failures all surface as one unchecked exception that
            // carries the original cause.
            throw new IllegalStateException("Cannot load local pet assets", error);
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the application context is
     * kept so the shared object does not hold on to an activity.
     */
    static synchronized PetAssets get(Context context) {
        if (instance == null) instance = new PetAssets(context.getApplicationContext());
        return instance;
    }

    Action action(String id) {
        for (Action item : actions) if (item.id.equals(id)) return item;
        // An unknown id gets the first action in file order.
        return actions.get(0);
    }

    static String read(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies the asset in 8 KB chunks until end of stream, then decodes the bytes as
            // UTF-8.
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
