/*
 * Checks that MDString signs a URL through the native library. The result must be 16 characters
 * long and must not depend on the Context passed. It must change when either the URL or the third
 * argument changes.
 */
package cn.tellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JniClientQQTest {

    @Test
    public void signsAUrlThroughTheNativeLibrary() {
        String signed = JniClientQQ.MDString("http://127.0.0.1/a", RuntimeEnvironment.getApplication(), "5");
        // Only the length is asserted, never the characters themselves.
        assertEquals(16, signed.length());
        assertEquals(signed, JniClientQQ.MDString("http://127.0.0.1/a", null, "5"));
        assertNotEquals(signed, JniClientQQ.MDString("http://127.0.0.1/b", null, "5"));
        assertNotEquals(signed, JniClientQQ.MDString("http://127.0.0.1/a", null, "6"));
    }
}
