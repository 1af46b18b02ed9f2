/*
 * Leaves the whole run to the SiteSession rule, which starts the screen, fills its site form and
 * reports the shown fragment, while this method only answers dialogs and draws the window. Drawing
 * real pixels needs the native graphics mode set on the class.
 */
package au.com.caltezo.ifob_control;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import au.com.caltezo.ifobcontrol.R;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the relay/panel and push-service stand-ins, opens the home screen (SitesHome)
 * in Robolectric, adds two sites from its settings form, one that the app registers through the stand-ins
 * and one whose registration fails, and saves the screen as target/start.png. Surefire runs it only when it
 * is named: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Marked as a JUnit rule, so the session wraps the run of start().
     */
    @Rule
    public final SiteSession session = new SiteSession();

    @Test
    public void start() throws Exception {
        SitesHome home = session.start();
        // "Home": the stand-in's serial and app code; the app registers it and its alert is answered OK
        session.addSite();
        // "Office": a serial that the stand-in does not know, so the site stays stored unregistered;
        // the failure is answered OK and the form left by its back button
        session.addSite("Office", "7654321", SiteSession.APP_CODE, SiteSession.PIN);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.findViewById(R.id.backButton).performClick();
        // Drawing before the home fragment is shown would capture the settings form instead.
        Home.waitFor(() -> session.shown("SitesHome Fragment"));

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is drawn into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // PNG is lossless, so the quality of 100 is ignored; FileOutputStream fails if target does
        // not exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: the home screen is in target/start.png");
    }
}
