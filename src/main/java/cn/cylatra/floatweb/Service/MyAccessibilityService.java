/*
 * Runs as an accessibility service that, once connected, adds its own full-screen overlay window
 * and keeps the window manager it used. showCustomOverlay and hideCustomOverlay reuse that manager
 * to add or remove a caller's floating window. The visible flag on SuspendedWindowData guards both
 * calls, so a window is added only while unmarked and removed only while marked visible.
 * onInterrupt takes the service's own overlay down.
 */
package cn.cylatra.floatweb.Service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

public class MyAccessibilityService extends AccessibilityService {
    /**
     * Set only in createAccessibilityOverlay; while it is null, showCustomOverlay and
     * hideCustomOverlay do nothing.
     */
    private WindowManager windowManager;
    private View overlayView;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
        // Clearing the field after removal keeps a second interrupt from removing the same view
        // again.
        if (windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        createAccessibilityOverlay();
    }

    /**
     * TYPE_ACCESSIBILITY_OVERLAY is the window type an accessibility service may add by itself.
     * FLAG_NOT_TOUCHABLE lets touches pass to the windows below, and FLAG_KEEP_SCREEN_ON keeps the
     * screen on while the view is attached.
     */
    private void createAccessibilityOverlay() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        overlayView = new View(this);
        overlayView.setBackgroundColor(Color.parseColor("#80FF0000"));

        windowManager.addView(overlayView, params);
    }

    public void showCustomOverlay(SuspendedWindowData suspendedWindowData) {
        WindowManager.LayoutParams layoutParams = suspendedWindowData.getLayoutParams();
        ViewGroup floatWindow = suspendedWindowData.getView();
        if (windowManager != null && floatWindow != null) {
            // An already visible window is skipped, because the window manager rejects adding a
            // view it already holds.
            if (suspendedWindowData.isVisible()) return;
            // 显示 悬浮窗
            windowManager.addView(floatWindow, layoutParams);
            suspendedWindowData.setVisible(true);
        }
    }

    public void hideCustomOverlay(SuspendedWindowData suspendedWindowData) {
        WindowManager.LayoutParams layoutParams = suspendedWindowData.getLayoutParams();
        ViewGroup floatWindow = suspendedWindowData.getView();
        if (windowManager != null && floatWindow != null) {
            // Only a window marked visible is removed, so a second hide call does not ask the
            // window manager to drop a view it no longer holds.
            if (!suspendedWindowData.isVisible()) return;
            // 隐藏 悬浮窗
            windowManager.removeView(floatWindow);
            suspendedWindowData.setVisible(false);
        }
    }
}
