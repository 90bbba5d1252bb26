/*
 * Stand-in for appcompat-v7's AlertDialog, which cannot be had here. It is the platform's
 * android.app.AlertDialog, with only the Builder members the app calls: a(int) title, a(View)
 * view, b(String) message, a(OnClickListener) positive button, b(OnClickListener) negative
 * button, a(OnCancelListener) and c() create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(final Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(final Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder a(final int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder a(final View view) {
            dialog.setView(view);
            return this;
        }

        public Builder b(final String message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder a(final DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public Builder b(final DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public Builder a(final DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog c() {
            return dialog;
        }
    }
}
