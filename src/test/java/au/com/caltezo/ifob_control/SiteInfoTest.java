/*
 * Checks the drawer's system information and installer information screens for a connected site.
 * setUp opens the home screen and runs the full connect, leaving the areas screen showing before
 * the drawer is used. The system information list shows the panel in row 0 and one row per keypad
 * after it, and is refreshed from the relay's changing clock and keypad state. The installer page
 * is loaded with a URL built from the site's serial.
 */
package au.com.caltezo.ifob_control;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.caltezo.ifobcontrol.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;

import static au.com.caltezo.ifob_control.Home.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system information and installer information screens of a connected site, opened from the
 * drawer, against the relay/panel and push-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteInfoTest {

    /**
     * As a rule, the relay and push services start before each test and close after it.
     */
    @Rule
    public final SiteSession session = new SiteSession();
    private SitesHome home;

    @Before
    public void setUp() {
        home = session.start();
        session.connect();
    }

    @Test
    public void systemInformationShowsThePanelAndKeypadsAndRefreshes() {
        session.openDrawerItem(7);
        ListView list = home.findViewById(R.id.systemInformationListView);
        // Three rows: the panel plus the relay's two keypads.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);

        assertEquals("2.26.01", text(list, 0, R.id.version));
        assertEquals("17/05/2024 09:30", text(list, 0, R.id.dateTime));
        assertEquals("Hall keypad 21°C", text(list, 1, R.id.keypadName) + " " + text(list, 1, R.id.keypadTemperature));
        assertEquals("Garage keypad 17°C", text(list, 2, R.id.keypadName) + " " + text(list, 2, R.id.keypadTemperature));

        // the next refresh (every ten seconds) shows the panel's new clock and temperature
        session.relay.setClock(LocalDateTime.of(2024, 5, 18, 7, 5));
        // keypad(2) is the Garage keypad shown in row 2.
        session.relay.keypad(2).temperature = 19;
        // The test polls because the refresh runs on its own schedule and is not triggered by a
        // tap.
        waitFor(() -> text(list, 0, R.id.dateTime).equals("18/05/2024 07:05"));
        assertEquals("19°C", text(list, 2, R.id.keypadTemperature));
    }

    @Test
    public void installerInformationLoadsThePageForTheSiteSerial() {
        session.openDrawerItem(8);

        WebView page = home.findViewById(R.id.webView);
        assertEquals("https://au.push-service.example/installer_info?serial=" + SiteSession.SERIAL,
                shadowOf(page).getLastLoadedUrl());
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt only reaches rows that are currently laid out, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
