package com.htc.lib1.cs.app;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 *  Utility functions to manage a dialog fragment.
 *
 *  This class solves some known problems of a DialogFragment:
 *  <ul>
 *  <li> {@link #showDialog(Activity, DialogFragment, boolean) showDialog()} calls dismiss() to remove the existing dialog,
 *  if showDialog() is called when the activity is already have a dialog with the same tag.
 *  This fix the IllegalStateException of calling add() in a show().
 *  </li>
 *  <li> {@link #dismissDialog(Activity, DialogFragment, boolean)} checks if the dialog exists.
 *  DialogFragment throws an IllegalStateException whenever you try to call its dismiss(); whereas the dialog doesn't show up.
 *  This is because an internal flag set by showDialog() is not set immediately.
 *  Call dismiss() before we know whether the dialog actually exists is the main reason caused the IllegalStateException.
 *  </li>
 *  </ul>
 */
public class DialogFragmentUtils {

    /** The Logger instance */
    private static HtcLogger sLogger = new CommLoggerFactory(DialogFragmentUtils.class).create();

    /**
     * Show a Dialog in an activity.
     * <p>
     * If singleInstance is set, dismiss an existing dialog based on its class name.
     * Otherwise the existing dialog is looked up based on the instance itself.
     * An instance also acts as a tag in a fragment manager and can only be added into a fragment manager once.
     * Adding a same instance to a fragment manager throws an IllegalStateException.
     * 
     * @see #dismissDialog(Activity, DialogFragment, boolean)
     * @see DialogFragment#show(FragmentManager, String)
     * @param activity
     * @param dialog An instance which hasn't added to any fragment manager.
     * @param singleInstance
     * @return The tag of the dialog
     */
    public static String showDialog(Activity activity,
            DialogFragment dialog, boolean singleInstance) {

        // The tag decides which existing dialog gets replaced. A class-name tag replaces any
        // dialog of the same class, while an instance tag only replaces that instance.
        String nameTag = getNameTag(dialog, singleInstance);
        final FragmentManager fm = activity.getFragmentManager();

        sLogger.verbose("showDialog: activity = ", activity, ", dialog = ", dialog,
                ", singleInstance = ", singleInstance, ", tag = ", nameTag, ", fragmentManager = ", fm);

        // remove existing with the same tag
        DialogFragment prevFragment = (DialogFragment) fm.findFragmentByTag(nameTag);

        // dismiss() is committed asynchronously, so the old dialog may still be attached when the
        // new one is shown under the same tag.
        if(null != prevFragment) {
            sLogger.verbose("Removing existing dialog.");
            prevFragment.dismiss();

            // Showing an instance that is already added would otherwise throw
            // IllegalStateException. Here the instance is dismissed first, then shown again in the
            // same pass.
            if(prevFragment == dialog) {
                sLogger.warning("Duplicate show request to an existing DialogFragment instance. ",
                        "It might cause unexpected behavior due to the fact that ",
                        "FragmentManager doesn't make transactions immediately and ",
                        "might cause concurrency issue when multiple operations are applied ",
                        "to the same instance.");
            }
        }

        sLogger.verbose("Showing ", nameTag);
        dialog.show(fm, nameTag);

        // Callers keep this tag to look the dialog up or dismiss it later.
        return nameTag;
    }

    /**
     * Shorthand for {@link #showDialog(Activity, DialogFragment, boolean)}
     * @param activity
     * @param dialog
     * @return The tag of the dialog
     */
    public static String showDialog(
            Activity activity, DialogFragment dialog) {
        // Defaults to per-instance tags, so different instances of one class can be shown at once.
        return showDialog(activity, dialog, false);
    }

    /**
     * Dismiss a Dialog in an activity.
     * <p>
     * This function is made to prevent unexpected IllegalStateException possibly caused
     * by the unexpected timing of the internal flag in a DialogFragment.
     * DialogFragment keeps track of its shown status.
     * This flag is set only after FragmentManager performed show().
     * However, FragmentManager doesn't change state and perform operations immediately,
     * it might cause unexpected IllegalStateException if dismiss() is called instead of show() when the internal flag <b>mShown</b> is not set.
     * This function check if the related Dialog exists.
     * </p>
     * @param activity
     * @param dialog
     * @param singleInstance
     */
    public static void dismissDialog(Activity activity,
            DialogFragment dialog, boolean singleInstance) {

        String nameTag = getNameTag(dialog, singleInstance);

        sLogger.verbose("dismissDialog: activity = ", activity, ", dialog = ", dialog,
                ", singleInstance = ", singleInstance, ", tag = ", nameTag);

        FragmentManager fm = activity.getFragmentManager();
        Fragment prevFragment = fm.findFragmentByTag(nameTag);
        // dismiss() is only called when a fragment with this tag is found. This avoids the
        // IllegalStateException of dismissing a dialog that was never shown.
        if (null != prevFragment) {
            sLogger.verbose("Dismissing ", dialog);

            ((DialogFragment) prevFragment).dismiss();
        }
    }

    public static String getNameTag(DialogFragment dialog, boolean singleInstance) {
        // A dialog that was already added keeps its own tag, whatever singleInstance says.
        String nameTag = dialog.getTag();
        if(TextUtils.isEmpty(nameTag)) {
            if(singleInstance) {
                // singleton or singleInstance
                nameTag = "DIALOG_TAG:" + dialog.getClass().getName();
            } else {
                // better to use toString() to have instance num, if used to singleInstance, it's a disaster
                nameTag = "DIALOG_TAG:" + dialog.toString();
            }
        }
        return nameTag;
    }
}
