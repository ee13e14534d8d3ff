/*
 * Turns a WebView into a floating-window surface whose touches can move the whole window,
 * following the window settings. Touch handling reads dragType and the toolbar flag taken from the
 * settings at construction. When there is no toolbar, moves shift the window's layout params by
 * the finger's raw-coordinate delta. In edge mode, a release animates x toward the nearer screen
 * side. The window's root view and params are fetched only in onAttachedToWindow, so dragging
 * depends on the view having been attached first.
 */
package cn.cylatra.floatweb.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

import com.alibaba.fastjson.JSONObject;

@SuppressLint("ViewConstructor")
public class CustomWebView extends WebView {

    private static final int MARGIN = 100;
    private static final int ANIMATION_DURATION = 300; // 动画时长
    private JSONObject settings;
    private float startx;
    private float starty;
    /**
     * Taken from the view's context when the instance is created, before any constructor body
     * runs.
     */
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    WindowManager.LayoutParams layoutParams;
    private View rootView;
    private boolean toolbar;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private SuspendedWindowData windowData;

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor fills settings, windowData and toolbar, which onTouchEvent and
     * onAttachedToWindow read.
     */
    public CustomWebView(Context context, SuspendedWindowData windowData) {
        super(context);
        settings = windowData.getSettings();
        this.windowData = windowData;
        toolbar = settings.getBoolean("toolbar");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 是否可以拖动, 1:不拖动, 2:任意位置, 3:边缘位置
        int dragType = settings.getIntValue("dragType");
        // getIntValue gives 0 for a missing key, so an unset dragType behaves as free dragging
        // (2).
        if (dragType == 0) dragType = 2;

        // 有工具栏时取消拖动
        if (toolbar) {
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startx = event.getRawX();
                starty = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragType == 2 || dragType == 3) {
                    // The delta uses raw screen coordinates, and the start point is reset after
                    // each update, so each move adds only the distance since the previous event.
                    // For example, a start at 100 and a move to 130 shifts x by 30, and the next
                    // event measures from 130.
                    float offsetx = event.getRawX() - startx;
                    float offsety = event.getRawY() - starty;
                    layoutParams.x += (int) offsetx;
                    layoutParams.y += (int) offsety;

                    windowManager.updateViewLayout(rootView, layoutParams);
                    startx = event.getRawX();
                    starty = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragType == 3) {
                    int x = layoutParams.x;
                    int y = layoutParams.y;

                    // 计算目标X坐标（根据最近的边缘）
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    int viewWidth = windowData.getLayoutParams().width;
                    int viewHeight = windowData.getLayoutParams().height;

                    int targetX;
                    // The window centre is compared with the screen centre. On a 1080-pixel screen
                    // with a 400-pixel window at x=300, 300+200=500 is below 540, so targetX is 0.
                    // At x=400, 600 is not below 540, so targetX is 680.
                    if (x + viewWidth / 2 < screenWidth / 2) {
                        targetX = 0;
                    } else {
                        targetX = screenWidth - viewWidth;
                    }


                    // ObjectAnimator drives the "x" property through the int setX below, so each
                    // frame moves the window through the window manager rather than moving the
                    // view inside it.
                    ObjectAnimator animator = ObjectAnimator.ofInt(this, "x", x, targetX);
                    animator.setDuration(ANIMATION_DURATION);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Writing targetX once more after the last frame leaves the window
                            // exactly at the edge.
                            layoutParams.x = targetX;
                            windowManager.updateViewLayout(rootView, layoutParams);
                        }
                    });
                    animator.start();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets the window's position, not the view's own translation; it needs layoutParams and
     * rootView from onAttachedToWindow.
     */
    public void setX(int x) {
        layoutParams.x = x;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public void setY(int y) {
        layoutParams.y = y;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        // rootView is the floating window's container, so layout updates move the whole window
        // rather than just this view.
        rootView = windowData.getView();
        layoutParams = windowData.getLayoutParams();
        super.onAttachedToWindow();
    }


}
