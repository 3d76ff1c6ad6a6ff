package dialogs;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The app's alert dialogs, in its Material theme. */
public class AppDialogBuilder extends MaterialAlertDialogBuilder {
    public AppDialogBuilder(Context context) {
        super(context);
    }
}
