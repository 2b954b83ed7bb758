package eu.quamera.pia;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesAreCompiledAndRead() {
        assertEquals("PiA", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
