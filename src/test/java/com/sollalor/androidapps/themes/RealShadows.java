/*
 * Robolectric shadow classes, which take effect only when a test configuration names them. The
 * three empty ones bind TabActivity, TabHost and TabSpec to a base shadow without overriding
 * anything, so their real code runs. TabActivities replaces how LocalActivityManager starts and
 * looks up each tab's activity, and keeps one controller per tab id. ToastWithView builds toasts
 * through the real makeText and then attaches the view.
 */
package com.sollalor.androidapps.themes;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric fakes TabActivity's tabs, can't launch a LocalActivityManager's activities and
 * makes toasts without a view. With these shadows Home runs its real TabHost, each tab's activity
 * runs inside Home as its child (started on its first selection, paused when another tab is
 * selected and resumed when selected again), and a text toast has its view, as on the app's
 * target SDK 28.
 */
public class RealShadows {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Holds state per LocalActivityManager, which is Home's in these tests.
     */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject
        LocalActivityManager realObject;
        /**
         * Tab id to the controller that built its activity, so each tab is created once and then
         * reused.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        /**
         * The tab activity last brought forward, which is paused before another tab's activity is
         * started or resumed.
         */
        private ActivityController<? extends Activity> current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // Trace: selecting tab A creates and resumes A; selecting B pauses A and creates B;
            // selecting A again pauses B and resumes A; selecting A once more does nothing.
            ActivityController<? extends Activity> controller = started.get(id);
            if (current != null && current != controller) {
                current.pause();
            }
            if (controller == null) {
                controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // Takes the parent from LocalActivityManager's private mParent, so the child's
                // getParent returns the activity hosting the tabs.
                Shadows.shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(realObject, "mParent"));
                controller.create().start().postCreate(null).resume();
                started.put(id, controller);
            } else if (current != controller) {
                controller.resume();
            }
            current = controller;
            // TabHost shows the returned window's content as the tab's page.
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // A tab that has not been selected yet has no activity, so this returns null.
            return started.containsKey(id) ? started.get(id).get() : null;
        }
    }

    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Calls the real static makeText through the reflector rather than this shadow, which
            // avoids recursing into this method.
            Toast toast = reflector(ToastReflector.class).makeText(context, text, duration);
            toast.setView((View) ReflectionHelpers.getField(toast, "mNextView"));
            // setText is applied after the view is attached, so ShadowToast records the text that
            // getTextOfLatestToast returns.
            toast.setText(text);
            return toast;
        }
    }

    @ForType(Toast.class)
    interface ToastReflector {
        @Static
        @Direct
        Toast makeText(Context context, CharSequence text, int duration);
    }
}
