/*
 * Shows a message with an OK button that only closes it. cancelable lets it be dismissed without
 * the button.
 */
package dialogs;

import android.content.Context;

import com.boskuota01.android.R;

public class MessageDialog {
    public static void show(Context context, String message, boolean cancelable) {
        new AppDialogBuilder(context).setMessage(message).setPositiveButton(R.string.ok, null).setCancelable(cancelable).show();
    }
}
