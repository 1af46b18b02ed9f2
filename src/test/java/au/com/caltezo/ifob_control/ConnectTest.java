package au.com.caltezo.ifob_control;

import app.sitedata.SyncEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Registering a site and connecting to it through SitesHome's own buttons, against the relay/panel
 * and push-service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private SiteSession session;

    @Before
    public void setUp() throws Exception {
        session = new SiteSession();
        session.start();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void registeredSiteConnectsToTheAreasScreen() {
        SyncEntry site = session.connect();

        // registration gave the site the stand-in's device index and key, and reg_site reached the push service
        assertEquals(session.relay.phones.get(0).index, (int) site.getDeviceIndex());
        assertEquals(SiteSession.SERIAL, session.push.site(SiteSession.SERIAL).serial);
        assertTrue(session.relay.sessionOpen());
        assertTrue(session.shown("Areas Fragment"));
    }
}
