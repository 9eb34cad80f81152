/*
 * Checks small helpers: the -elixir suffix rules for APN names and type lists, finding a
 * permission failure anywhere down a cause chain, and TextData read back from a Parcel.
 */
package com.norbetra.android.elixir.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.norbetra.android.ui.data.TextData;
import com.norbetra.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void apnSuffixRules() {
        assertEquals("-elixir", ApnHelper.addSuffix(null));
        // Each comma-separated type is trimmed and suffixed, except mms, which stays as it is.
        assertEquals("default-elixir,mms,supl-elixir", ApnHelper.addComplexSuffix(" default, mms ,supl"));
        // Removal trims entries too and drops the suffix only where it is present.
        assertEquals("default,mms", ApnHelper.removeComplexSuffix("default-elixir, mms"));
        assertEquals("", ApnHelper.removeComplexSuffix(null));
        // The word elixir without its dash is not taken as the suffix.
        assertEquals("elixir", ApnHelper.removeSuffix("elixir"));
    }

    @Test
    public void permissionDeniedIsFoundDownTheCauseChain() {
        assertTrue(Utils.isPermissionDenied(new RuntimeException(new InvocationTargetException(new SecurityException()))));
        // A Permission denied message also counts, not only a SecurityException cause.
        assertTrue(Utils.isPermissionDenied(new RuntimeException(new Exception("open failed: Permission denied"))));
        assertFalse(Utils.isPermissionDenied(new RuntimeException("failed", new IllegalStateException())));
    }

    @Test
    public void textDataSurvivesAParcelAndPrefersItsResource() {
        Context context = RuntimeEnvironment.getApplication();
        Parcel parcel = Parcel.obtain();
        parcel.writeString("plain");
        // The parcel is written by hand in the order createFromParcel reads it: the text, then the
        // resource id.
        parcel.writeInt(R.string.msg_information);
        parcel.setDataPosition(0);
        TextData both = TextData.CREATOR.createFromParcel(parcel);
        assertEquals(context.getString(R.string.msg_information), both.getText(context).toString());
        // Without a context the resource cannot be resolved, so the plain text is used.
        assertEquals("plain", both.getText(null).toString());

        parcel = Parcel.obtain();
        new TextData("text only").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("text only", TextData.CREATOR.createFromParcel(parcel).getText(context).toString());
    }
}
