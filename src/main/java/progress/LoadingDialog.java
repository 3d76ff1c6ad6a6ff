/*
 * Wraps an AlertDialog that holds a progress spinner beside a message. The Builder collects the
 * message and the cancel setting, and build() makes the view and the dialog at once, so show() and
 * dismiss() then act on that single dialog.
 */
package progress;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dialogs.AppDialogBuilder;

/** A dialog with a spinner and a message, shown while a request runs. */
public class LoadingDialog {
    private final AlertDialog dialog;

    private LoadingDialog(Context context, String message, boolean cancelable) {
        LinearLayout layout = new LinearLayout(context);
        // 24 density-independent pixels in device pixels, e.g. 48 at density 2.0; the cast drops
        // any fraction.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        // Only left padding, to keep the text apart from the spinner on the same row.
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        dialog = new AppDialogBuilder(context).setView(layout).setCancelable(cancelable).create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Guarded, so dismissing a dialog that is not showing does nothing.
        if (dialog.isShowing()) dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults: an empty message and a dialog the user can cancel.
         */
        private String message = "";
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
