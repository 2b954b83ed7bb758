/*
 * Checks how PiaTheme.getUiTheme picks a theme for the current day or night qualifier. It caches
 * one theme object per mode in PiASDK's static themes map. setThemeForUIMode stores a caller's
 * theme for one mode, while netsThemeForUIMode returns a new default theme on every call. @Before
 * empties the map, and RuntimeEnvironment.setQualifiers switches the mode within a test.
 */
package eu.quamera.pia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import eu.quamera.pia.ui.themes.PiaSDKTheme;
import eu.quamera.pia.ui.themes.PiaTheme;
import eu.quamera.pia.wallets.PiASDK;

@RunWith(RobolectricTestRunner.class)
public class PiaThemeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetThemes() throws Exception {
        // The themes live in the SDK object for the whole process; each test starts without any.
        Field themes = PiASDK.class.getDeclaredField("themes");
        // The existing map is cleared in place; the field itself is never reassigned.
        themes.setAccessible(true);
        ((Map<?, ?>) themes.get(null)).clear();
    }

    @Test
    public void dayAndNightPickTheirOwnNetsThemeAndEachIsCached() {
        PiaSDKTheme day = PiaTheme.getUiTheme(app);
        assertEquals(Color.parseColor("#FFFFFF"), day.getBackgroundColor());
        assertEquals(Color.parseColor("#00468C"), day.getToolbarColor());
        // assertSame shows the second call returns the cached object, not an equal copy.
        assertSame(day, PiaTheme.getUiTheme(app));

        // Changing the qualifier switches the configuration to night mode for later lookups.
        RuntimeEnvironment.setQualifiers("+night");
        PiaSDKTheme night = PiaTheme.getUiTheme(app);
        assertEquals(Color.parseColor("#121212"), night.getBackgroundColor());
        assertEquals(Color.parseColor("#EDEDED"), night.getLabelTextColor());
        assertSame(night, PiaTheme.getUiTheme(app));

        RuntimeEnvironment.setQualifiers("+notnight");
        // Going back to day returns the object cached earlier, so the cache for each mode survives
        // mode switches.
        assertSame(day, PiaTheme.getUiTheme(app));
    }

    @Test
    public void aThemeSetForAModeWinsOnlyInThatMode() {
        PiaSDKTheme custom = PiASDK.netsThemeForUIMode(Configuration.UI_MODE_NIGHT_YES, app);
        custom.setToolbarColor(Color.MAGENTA);
        PiASDK.setThemeForUIMode(custom, Configuration.UI_MODE_NIGHT_YES);

        // The day theme is still the default one, and customising a copy left it alone.
        assertEquals(Color.parseColor("#00468C"), PiaTheme.getUiTheme(app).getToolbarColor());
        // A new default night theme still has the stock toolbar colour, so the earlier call
        // returned a separate object.
        assertEquals(Color.parseColor("#64B5F6"),
                PiASDK.netsThemeForUIMode(Configuration.UI_MODE_NIGHT_YES, app).getToolbarColor());

        RuntimeEnvironment.setQualifiers("+night");
        // Once set for night mode, the caller's object itself is returned.
        assertSame(custom, PiaTheme.getUiTheme(app));
        assertEquals(Color.MAGENTA, PiaTheme.getUiTheme(app).getToolbarColor());
        // netsThemeForUIMode builds a new object on each call, separate from the stored one.
        assertNotSame(custom, PiASDK.netsThemeForUIMode(Configuration.UI_MODE_NIGHT_YES, app));
    }
}
