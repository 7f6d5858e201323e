/*
 * Calls the two static helpers of LinkFollowingApiModelOutline0 and checks their effect. The
 * created exception reports the path passed in, and setContentMimeTypes sets
 * EditorInfo.contentMimeTypes to the given array.
 */
package online.gartara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;

import kotlin.io.path.LinkFollowingApiModelOutline0;

import org.junit.Test;

/** Plain JUnit: classes in kotlin.* are never loaded inside Robolectric's sandbox. */
public class LinkFollowingApiModelOutline0Test {
    @Test
    public void construitLExceptionEtPosePuisEffaceLesTypesMime() {
        assertEquals("/data/suivi", LinkFollowingApiModelOutline0.createFileSystemException("/data/suivi").getFile());

        EditorInfo info = new EditorInfo();
        LinkFollowingApiModelOutline0.setContentMimeTypes(info, new String[] {"image/png"});
        assertArrayEquals(new String[] {"image/png"}, info.contentMimeTypes);
        // Passing null clears the array set before.
        LinkFollowingApiModelOutline0.setContentMimeTypes(info, null);
        assertNull(info.contentMimeTypes);
    }
}
