package com.garvevik.chewing;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and shows the Up arrow when a parent screen is reachable. No analytics or palette service
 * exists, so the analytics, window colour, swatch and delayed-ad methods are hooks only.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Called once from onCreate, after super.onCreate and before the action bar is read.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchPopulation);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is in place before the action bar is looked up.
        setContentView();
        // The action bar is null, for example, under a theme without one; the Up arrow is then
        // left as it is.
        final ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a screen's menu setup once its own items are inflated; the menu is shown. The flag
     * asks for no items of the base screen, and none exist.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
                                       final boolean addBaseItems) {
        // The framework's return value decides whether the menu is shown. Its default is true.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether an activity has a parent screen to go up to: one of the class names of
     * getParentClassNamesArray, other than the activity's own, names a class of the app. The
     * style name does not change the answer.
     */
    static class ParentResolver {
        boolean isReachable(final Activity activity, final String styleName) {
            if (activity instanceof AndromoActivity) {
                final String prefix = activity.getPackageName() + ".";
                for (final String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // An activity never counts as its own parent.
                    if (!activity.getClass().getName().equals(prefix + className)) {
                        try {
                            // Names are relative to the package name, so "Foo" is looked up as
                            // "<package>.Foo". Class.forName loads and initializes the class but
                            // starts nothing.
                            Class.forName(prefix + className);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
            }
            // This is also the answer for an activity that is not an AndromoActivity, and for an
            // empty parent array.
            return false;
        }
    }
}
