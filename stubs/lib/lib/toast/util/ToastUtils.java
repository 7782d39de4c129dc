// Stand-in for the ToastUtils of a toast library that no registry serves: plain and error
// toasts on android.widget.Toast; the caller shows them.
package lib.toast.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static Toast makeText(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    /** An error stays on screen longer than a plain message. */
    public static Toast makeErrorText(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }
}
