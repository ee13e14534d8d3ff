/*
 * Draws a bar for a floating window, with a shaded background and a "×" close mark at its right,
 * and lets a drag on the bar move the whole window. A down inside the mark's area, taken from the
 * last onDraw, is reported through CloseClick; any other down records the grab offset. Moves place
 * the window at the raw finger position minus that offset and the status bar height, clamped to
 * the screen. Edge mode animates x toward the nearer side on release. Screen size comes from the
 * Activity context in init, and the window's root view and params arrive in onAttachedToWindow.
 */
package cn.cylatra.floatweb.layout;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSONObject;

@SuppressLint("ViewConstructor")
public class StatusBarView extends View {

    private final SuspendedWindowData windowData;
    private CloseClick closeClick;

    /**
     * settings is read before init runs, and it is the same JSON object that the window data
     * holds, so later merges into it are seen here.
     */
    public StatusBarView(Context context, SuspendedWindowData windowData) {
        super(context);
        this.windowData = windowData;
        settings = this.windowData.getSettings();
        init();
    }

    private Paint paint;
    private JSONObject settings;
    private int screen_width, screen_height;
    private int statusBarHeight;

    /**
     * The close mark is measured with the same 70-pixel paint that onDraw uses, so the hit area
     * matches the drawn glyph. statusBarHeight stays 0 when the system dimension resource is not
     * found.
     */
    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(70);

        closeWidth = paint.measureText("×");
        closeHeight = paint.descent() - paint.ascent();


        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screen_width = displayMetrics.widthPixels;
        screen_height = displayMetrics.heightPixels;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }


    }

    int width, height;
    float dx, dy;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float rawx = event.getRawX();
        float rawy = event.getRawY();


        // 是否可以拖动, 1:不拖动, 2:任意位置, 3:边缘位置
        int dragType = settings.getIntValue("dragType");
        if (dragType == 0) dragType = 2;


        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                // The hit box spans closeX to closeX+closeWidth across, and from closeHeight above
                // the baseline closeY down to it, using the values from the last onDraw. For
                // example, with width 1080 and closeWidth 40, closeX is 1080-40-20=1020.
                if (x < closeX + closeWidth && x > closeX && y > closeY - closeHeight && y < closeY) {
                    if (closeClick != null) closeClick.click(this);
                } else {
                    performClick();
                }
                // dx and dy keep the finger's offset inside the bar, so the window keeps its grab
                // point while dragging.
                dx = x;
                dy = y;
                break;


            case MotionEvent.ACTION_MOVE:
                // Example: a finger at raw (500, 300) with grab offset (50, 20) and a 60-pixel
                // status bar gives newX 450 and newY 300-20-60=220.
                int newX = (int) (rawx - dx);
                int newY = (int) (rawy - dy);

                newY -= statusBarHeight;

                // Both coordinates are kept at or above 0 and capped by the screen size minus the
                // root view's left or top offset.
                newX = Math.max(0, Math.min(newX, screen_width - rootView.getLeft()));
                newY = Math.max(0, Math.min(newY, screen_height - rootView.getTop()));

                // Positions are computed on every move but applied only when dragging is enabled,
                // so dragType 1 leaves the window in place.
                if (dragType == 2 || dragType == 3) {
                    layoutParams.y = newY;
                    layoutParams.x = newX;
                    windowManager.updateViewLayout(rootView, layoutParams);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragType == 3) {
                    // 允许自动吸附
                    int centerX = screen_width / 2;
                    int snapTo;

                    // Snapping uses the root view's width: the window goes to x 0 if its centre is
                    // left of the screen centre, otherwise flush against the right edge.
                    int w = rootView.getWidth();
                    int windowCenterX = layoutParams.x + (w / 2);
                    if (windowCenterX < centerX) {
                        snapTo = 0;
                    } else {
                        snapTo = screen_width - rootView.getWidth();
                    }
                    // Animates through setX(int) below, so each frame updates the window position
                    // through the window manager.
                    ObjectAnimator animator = ObjectAnimator.ofInt(this, "x", layoutParams.x, snapTo);
                    animator.setDuration(300);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                }

                break;
        }

        // Returning true claims the gesture from its down event, so the move and up events keep
        // arriving here.
        return true;
    }

    public void setX(int x) {
        layoutParams.x = x;
        windowManager.updateViewLayout(rootView, layoutParams);
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    //叉
    float closeWidth, closeHeight;
    float closeX, closeY;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);


        // Under AT_MOST, for example with wrap_content, the bar takes a fixed height of 100
        // pixels; otherwise it uses the parent's size, and the width always follows the spec.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) h = 100;

        // These sizes position the close mark in onDraw.
        width = w;
        height = h;

        setMeasuredDimension(w, h);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 半透明黑色背景
        int color = 0x88000000;
        canvas.drawColor(color);

        // 叉
        closeX = width - closeWidth - 20;
        closeY = height - closeHeight / 2 + 20;
        canvas.drawText("×", closeX, closeY, paint);
    }

    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    WindowManager.LayoutParams layoutParams;
    View rootView;

    @Override
    protected void onAttachedToWindow() {
        // rootView is the whole floating window, so position updates move the window rather than
        // only this bar.
        rootView = windowData.getView();
        layoutParams = windowData.getLayoutParams();
        super.onAttachedToWindow();
    }

    /**
     * With no listener set, a press on the close mark does nothing, and performClick is not called
     * for it.
     */
    public void setCloseClick(CloseClick closeClick) {
        this.closeClick = closeClick;
    }

    /**
     * Receives this bar when its close mark is pressed.
     */
    public interface CloseClick {
        void click(View view);
    }
}
