/*
 * Checks that PersistentMap stores values through the application context, so that a second
 * instance sees them. Overwriting a key keeps only the last value, and a deleted key reads as
 * null.
 */
package app.renvenix.PersistentMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentMapTest {

    @Test
    public void keepsTheLastValueOfAKeyAcrossInstances() {
        PersistentMap map = new PersistentMap(RuntimeEnvironment.getApplication());
        map.set("access_token", "first");
        // The apostrophe must be stored and read back unchanged.
        map.set("access_token", "it's the token");
        map.set("userId", "7");
        map.delete("userId");

        PersistentMap reopened = new PersistentMap(RuntimeEnvironment.getApplication());
        assertEquals("it's the token", reopened.get("access_token"));
        assertNull(reopened.get("userId"));
    }
}
