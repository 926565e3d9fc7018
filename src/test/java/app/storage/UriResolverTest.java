/*
 * Checks that UriResolver returns null instead of throwing when the context is null, the file is
 * missing or the Uri is null.
 */
package app.storage;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriResolverTest {

    @Test
    public void missingInputGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Never created, so the file is missing from the app's files directory.
        File missing = new File(context.getFilesDir(), "missing.png");

        assertNull(UriResolver.getFileUri(null, "", missing));
        // A valid context is not enough; a missing file still gives null.
        assertNull(UriResolver.getFileUri(context, "", missing));
        assertNull(UriResolver.getPath(null, Uri.fromFile(missing)));
        assertNull(UriResolver.getPath(context, null));
    }
}
