/*
 * Tests the app's start path on Robolectric, from the splash screen through the walkthrough to the
 * main screen, its drawer and the About screen. Three static helpers chain the screens: launch()
 * builds the splash and waits for the intent it starts, nextStarted() polls for that intent, and
 * firstStartToMainScreen() skips the walkthrough and builds MainActivity from the intent it gets
 * back. Every test first resets the Realm database, so each one begins as a first launch. Later
 * tests reach the main screen through these helpers instead of setting up the database by hand.
 */
package ch.landazo.btswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ch.landazo.btswitch.controllers.about.AboutActivity;
import ch.landazo.btswitch.controllers.backup.BackupRestoreActivity;
import ch.landazo.btswitch.controllers.settings.SettingsActivity;
import ch.landazo.btswitch.controllers.support.SupportActivity;
import ch.landazo.btswitch.controllers.timers.TimerListActivity;
import ch.landazo.btswitch.controllers.walkthrough.WalkthroughActivity;
import ch.landazo.btswitch.models.device.Device;
import ch.landazo.btswitch.models.groups.Group;
import ch.landazo.btswitch.models.settings.Settings;
import io.realm.Realm;

/** The start: splash with the first-start migrations, walkthrough, main screen, drawer, About. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Runs before every test; the first-launch assertions (migrations done, walkthrough
        // opened) depend on starting from this reset state.
        Realm.resetForTests();
    }

    /** Waits until the activity starts another one (the splash's task runs in the background). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // Polls up to 500 times with a 20 ms sleep, about ten seconds in all, because the splash
        // starts its next screen from background work that the main looper alone does not finish.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper first lets any callback posted back from the background run
            // before the started intents are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // On timeout it returns null, so a caller that reads the component fails with a
        // NullPointerException rather than an assertion message.
        return null;
    }

    static Intent launch() throws InterruptedException {
        // setup() drives the splash through create, start and resume, which is what kicks off its
        // first-start work.
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    static MainActivity firstStartToMainScreen() throws InterruptedException {
        launch();
        Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        // Skipping on the first boot makes the walkthrough start the main screen; that intent is
        // then used to build MainActivity.
        walkthrough.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        return Robolectric.buildActivity(MainActivity.class, nextStarted(walkthrough)).setup().get();
    }

    @Test
    public void firstLaunchRunsTheMigrationsThenOpensTheWalkthrough() throws Exception {
        Intent next = launch();

        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
        // This instance is opened only for the assertions and closed at the end of the test.
        Realm realm = Realm.getDefaultInstance();
        assertNotNull(Settings.getInstance(realm));
        Group all = Group.getAllGroup(realm);
        assertTrue(all.isActiveGroup());
        assertEquals("All", all.getName());
        // The first launch is expected to seed exactly four devices, and the one named ITL-3500
        // must carry an image.
        assertEquals(4, realm.where(Device.class).findAll().size());
        assertNotNull(realm.where(Device.class).equalTo("name", "ITL-3500").findFirst().getImage());
        realm.close();
    }

    @Test
    public void walkthroughDoneOpensTheMainScreenOnceAndLaterLaunchesSkipIt() throws Exception {
        launch();
        ActivityController<WalkthroughActivity> controller = Robolectric.buildActivity(WalkthroughActivity.class).setup();
        Activity walkthrough = controller.get();
        ViewPager slides = (ViewPager) walkthrough.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(8, slides.getAdapter().getCount());
        // Each of the eight slides is selected in turn with the looper idled after each step, so
        // every page's selection handling runs before the message and image are checked.
        for (int i = 0; i < 8; i++) {
            slides.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView text = (TextView) walkthrough.findViewById(R.id.walkthroughMessage);
        assertFalse(text.getText().toString().isEmpty());
        // sent to the background and back, the page still shows a live picture
        controller.pause().stop().start().resume();
        ImageView image = (ImageView) walkthrough.findViewById(R.id.walkthroughImage);
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());

        walkthrough.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent next = nextStarted(walkthrough);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the walkthrough stops after the main screen is in front, which stays the current activity
        controller.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        controller.stop();
        assertSame(main, MyApp.getCurrentActivity());
        // Drops whatever the main screen started while it was set up.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(MyApp.getSharedPreferences().getBoolean(MyApp.PREF_FIRST_BOOT_DONE, false));

        // from the drawer, the walkthrough only closes
        Activity again = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
        again.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());

        // A later launch goes straight to the main screen instead of the walkthrough.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void mainScreenPagesActionBarAndTitle() throws Exception {
        MainActivity main = firstStartToMainScreen();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        View actionBar = main.getSupportActionBar().getCustomView();

        // The pager has three pages and opens on the middle one, index 1, where the module and
        // connectivity buttons show and the group button is hidden.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, actionBar.findViewById(R.id.action_add_module).getVisibility());
        assertEquals(View.GONE, actionBar.findViewById(R.id.action_add_group).getVisibility());
        assertEquals(View.VISIBLE, actionBar.findViewById(R.id.action_see_connectivity).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pagerIndicator).getVisibility());

        // On page 2 the action bar swaps the module button for the scenario button.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, actionBar.findViewById(R.id.action_add_scenario).getVisibility());
        assertEquals(View.GONE, actionBar.findViewById(R.id.action_add_module).getVisibility());

        // A title tap on page 2 returns the pager to page 1; the second tap, now on page 1, opens
        // the drawer.
        actionBar.findViewById(R.id.title).performClick();
        assertEquals(1, pager.getCurrentItem());
        actionBar.findViewById(R.id.title).performClick();
        View decor = main.getWindow().getDecorView();
        // The canvas matches the window's size so the whole decor view can be drawn into it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the drawer one second of animation, and each frame is drawn
        // so it can slide open.
        for (int i = 0; i < 20; i++) { // the drawer slides while it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndDeveloperStaysHidden() throws Exception {
        MainActivity main = firstStartToMainScreen();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The drawer lists nine entries; position 0 switches the pager to its first page.
        assertEquals(9, drawer.getAdapter().getCount());

        drawer.performItemClick(null, 0, 0);
        assertEquals(0, pager.getCurrentItem());
        Class<?>[] screens = {TimerListActivity.class, SettingsActivity.class, BackupRestoreActivity.class,
                WalkthroughActivity.class, SupportActivity.class, AboutActivity.class};
        // Clears any pending started intent so the loop reads only the intents caused by its own
        // clicks.
        shadowOf(main).getNextStartedActivity();
        for (int i = 0; i < screens.length; i++) {
            // Drawer positions 3 to 8 map in order to the six screens in the array, so position 3
            // opens the timer list and position 8 opens About.
            drawer.performItemClick(null, i + 3, i + 3);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each screen is built from the exact intent the drawer sent and must not finish
            // itself during setup.
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinks() throws Exception {
        // Runs the first launch so the About screen opens on a database that has already been
        // migrated.
        launch();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Intertechno/2.1.1/18", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Each link button must start a VIEW intent whose data is the matching URL string
        // resource.
        about.findViewById(R.id.btnIntertechnoUrl).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(about.getString(R.string.intertechno_url), link.getDataString());
        about.findViewById(R.id.btnCompanyUrl).performClick();
        assertEquals(about.getString(R.string.company_url), shadowOf(about).getNextStartedActivity().getDataString());
    }
}
