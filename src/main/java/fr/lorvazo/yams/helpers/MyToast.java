/*
 * Builds a Toast that uses the app's custom toast layout to show a string resource. It is pinned
 * to the top edge and pushed down by help_toast_offset pixels. The caller must show it.
 */
package fr.lorvazo.yams.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fr.lorvazo.yams.R;

public class MyToast {

    /**
     * duration goes straight to Toast.setDuration, so it takes that method's values, such as
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static Toast makeText(Activity activity, int resId, int duration) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast,
                activity.findViewById(R.id.toast_root));

        TextView text = layout.findViewById(R.id.text);
        text.setText(resId);

        Toast toast = new Toast(activity);
        Resources res = activity.getResources();
        int toastTopOffset = res.getDimensionPixelSize(R.dimen.help_toast_offset);
        toast.setGravity(Gravity.TOP, 0, toastTopOffset);
        toast.setDuration(duration);
        toast.setView(layout);

        return toast;
    }

}
