/*
 * Stand-in for appcompat-v7's AppCompatActivity, which cannot be had here (its android.arch.*
 * dependencies are not served). It is the platform Activity plus the one member the app uses:
 * onRetainCustomNonConfigurationInstance(), called when the activity is recreated for a
 * configuration change.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
