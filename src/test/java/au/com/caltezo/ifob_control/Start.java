package au.com.caltezo.ifob_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.sitedata.SyncEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: opens the home screen (SitesHome) in Robolectric with two saved sites, one
 * registered and one not, and saves the screen as target/start.png. Surefire runs it only when it
 * is named: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SiteRepository.Companion.saveSite(context, site("Home", "1234567", 0, 0));
        SiteRepository.Companion.saveSite(context, site("Office", "7654321", RegistrationStatus.NOT_REGISTERED.getCode(), 1));

        SitesHome home = Robolectric.buildActivity(SitesHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: the home screen is in target/start.png");
    }

    private static SyncEntry site(String name, String serial, int deviceIndex, int panelIndex) {
        SyncEntry site = new SyncEntry();
        site.setSiteName(name);
        site.setSerialNumber(serial);
        site.setDeviceIndex(deviceIndex);
        site.setPanelIndex(panelIndex);
        return site;
    }
}
