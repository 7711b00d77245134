/*
 * Tests DialogFragmentUtils on a bare Activity: showDialog returns the tag it shows a fragment
 * under, and dismissDialog removes a fragment. With the class flag true, a second fragment of the
 * same class reuses the tag and replaces the first, and dismissing any instance of that class
 * removes the one shown. The test calls executePendingTransactions after each show or dismiss,
 * because the fragment manager applies the transactions only later.
 */
package com.htc.lib1.cs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentUtilsTest {
    private Activity mActivity;
    private FragmentManager mFragmentManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mFragmentManager = mActivity.getFragmentManager();
    }

    @Test
    public void showDialogShowsUnderItsTagAndReplacesOneOfTheSameClass() {
        DialogFragment first = new DialogFragment();
        // With true, the tag depends on the fragment's class, so another DialogFragment gets the
        // same tag below.
        String tag = DialogFragmentUtils.showDialog(mActivity, first, true);
        mFragmentManager.executePendingTransactions();
        assertSame(first, mFragmentManager.findFragmentByTag(tag));
        assertTrue(first.getDialog().isShowing());

        DialogFragment second = new DialogFragment();
        assertEquals(tag, DialogFragmentUtils.showDialog(mActivity, second, true));
        mFragmentManager.executePendingTransactions();
        assertSame(second, mFragmentManager.findFragmentByTag(tag));
        assertFalse(first.isAdded());
    }

    @Test
    public void dismissDialogDismissesAShownDialogOrOneOfItsClassAndIgnoresOneNeverShown() {
        // A fragment that was never shown must be dismissed without an exception.
        DialogFragmentUtils.dismissDialog(mActivity, new DialogFragment(), false);

        DialogFragment shown = new DialogFragment();
        String tag = DialogFragmentUtils.showDialog(mActivity, shown);
        mFragmentManager.executePendingTransactions();
        DialogFragmentUtils.dismissDialog(mActivity, shown, false);
        mFragmentManager.executePendingTransactions();
        assertNull(mFragmentManager.findFragmentByTag(tag));

        tag = DialogFragmentUtils.showDialog(mActivity, new DialogFragment(), true);
        mFragmentManager.executePendingTransactions();
        // A different instance of the same class dismisses the shown one, because the class flag
        // makes them share a tag.
        DialogFragmentUtils.dismissDialog(mActivity, new DialogFragment(), true);
        mFragmentManager.executePendingTransactions();
        assertNull(mFragmentManager.findFragmentByTag(tag));
    }
}
