/*
 * Draws the pet's current animation frame from the shared atlas, stretched over the whole view.
 * play chooses an action and restarts its clock, onDraw picks the frame for the time elapsed since
 * then, and a one-shot action falls back to looping idle once it has run through. A self-posting
 * runnable redraws about every 50 ms while the view is active, attached and visible; attach,
 * detach and active add or remove that runnable.
 */
package io.github.zalvoria.aemeathpocket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

final class PetView extends View {
    private final PetAssets assets;
    private final Paint paint = new Paint();
    private final Rect source = new Rect();
    private final Rect destination = new Rect();

    private PetAssets.Action action;
    private long started;
    private boolean looping = true;
    private boolean active = true;

    /**
     * The runnable reposts itself only while all three conditions hold; once it stops, it needs a
     * new post from active or onAttachedToWindow to resume.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (active && isAttachedToWindow() && getVisibility() == VISIBLE) {
                invalidate();
                postDelayed(this, 50L);
            }
        }
    };

    PetView(Context context) {
        super(context);
        assets = PetAssets.get(context);
        // Without filtering the atlas cells scale with hard pixel edges.
        paint.setFilterBitmap(false);
        play("idle", true);
        // Sets the accessibility description read for the view.
        setContentDescription("爱弥斯，原地长按后松手打开菜单，按住拖动可换位置");
    }

    void play(String id, boolean repeat) {
        action = assets.action(id);
        looping = repeat;
        // The uptime clock restarts here, so the new action always begins at its first frame.
        started = SystemClock.uptimeMillis();
        invalidate();
    }

    void active(boolean value) {
        active = value;
        // Removing before posting keeps at most one tick chain scheduled.
        removeCallbacks(tick);
        if (active && isAttachedToWindow()) post(tick);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(tick);
        if (active) post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long elapsed = SystemClock.uptimeMillis() - started;
        // A one-shot action that has run its full cycle switches to looping idle, which starts at
        // elapsed 0.
        if (!looping && elapsed >= action.total) {
            play("idle", true);
            elapsed = 0L;
        }
        int cell = action.frame(elapsed);
        // The cell index walks the atlas row by row; with 8 columns, cell 11 and 64 px cells, left
        // is 3 * 64 = 192 and top is 1 * height.
        int left = cell % assets.columns * assets.width;
        int top = cell / assets.columns * assets.height;
        source.set(left, top, left + assets.width, top + assets.height);
        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(assets.bitmap, source, destination, paint);
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
