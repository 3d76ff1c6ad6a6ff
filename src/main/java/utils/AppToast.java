package utils;

import android.content.Context;
import android.widget.Toast;

public class AppToast {
    public static final int INFO = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /** duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1); type is one of the kinds above. */
    public static Toast make(Context context, CharSequence text, int duration, int type) {
        return Toast.makeText(context, text, duration);
    }
}
