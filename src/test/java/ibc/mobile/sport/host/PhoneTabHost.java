package ibc.mobile.sport.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * A TabHost as on a phone (robolectric.properties): Robolectric's own shadow keeps the tabs in a list and puts no
 * tab on screen unless its indicator is a view; with this one the framework's TabHost runs, so a label-and-icon tab
 * shows and a tap on it switches the content.
 */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {

    /** Its tabs as on a phone too (the framework's indicator and content). */
    @Implements(TabHost.TabSpec.class)
    public static class PhoneTabSpec {
    }
}
