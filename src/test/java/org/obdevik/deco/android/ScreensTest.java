/*
 * Robolectric tests of the event list, event viewer, settings and help screens, their option
 * menus, the custom typeface view and the EULA disclaimer. Before each test a card is inserted
 * through DecoHost, and save() writes records under ConfigManager's data store for the list and
 * viewer to read. Those screens load in background tasks, so the tests use await() to turn the
 * main looper until a load has landed. One test instead queues the tasks itself, to check that
 * recreated screens drop stale results. Only the main-menu test builds a full host, and it
 * finishes that host itself.
 */
package org.obdevik.deco.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltador.android.core.util.Eula;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.deco.android.model.DataUtil;
import org.obdevik.deco.android.model.FilterParams;
import org.obdevik.deco.android.model.ObservationData;
import org.obdevik.deco.android.ui.CustomTypefaceTextView;
import org.obdevik.deco.android.ui.TypefaceManager;
import org.obdevik.deco.host.DecoHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The list, viewer, settings and help screens, the menus and the UI helpers. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void insertCard() {
        // Runs before every test, so save() and the screens have a data store to use.
        DecoHost.insertCard();
    }

    @Test
    public void eventListListsSavedRecordsAndATapOpensTheViewer() {
        ActivityController<EventListActivity> list = Robolectric.buildActivity(EventListActivity.class).setup();
        ListView listView = list.get().findViewById(R.id.list_view);
        // The adapter's list stays null until the first load finishes, and an empty store then
        // gives 0 rows.
        await(() -> ((EventListAdapter) listView.getAdapter()).getList() != null);
        assertEquals(0, listView.getAdapter().getCount());

        // Both records have the same time, so the test finds the row of record "a" by its path
        // instead of relying on list order.
        String a = save("a", 1592222400000L, new byte[0]);
        save("b", 1592222400000L, new byte[0]);
        // Pausing and resuming makes the list load again and pick up the two new records.
        list.pause().resume();
        await(() -> listView.getAdapter().getCount() == 2);
        int row = ((ObservationData) listView.getAdapter().getItem(0)).getPath().equals(a) ? 0 : 1;
        View item = listView.getAdapter().getView(row, null, listView);
        TextView time = item.findViewById(R.id.acquisition_time);
        // Only the prefix is checked, leaving the day open so that the check holds in any time
        // zone.
        assertTrue(time.getText().toString().startsWith("2020.06.1"));

        // Tapping the row starts the viewer with the record's path as the "path" extra.
        listView.performItemClick(item, row, row);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(EventViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a, intent.getStringExtra("path"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerShowsTheRecordsImageHighlighted() {
        // A 64x48 near-black frame with a 4x4 white spot at x 40–43 and y 20–23, centred near (42,
        // 22).
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(2, 2, 2));
        for (int x = 40; x < 44; x++) {
            for (int y = 20; y < 24; y++) {
                frame.setPixel(x, y, Color.WHITE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The frame is JPEG-encoded at quality 90 and saved with save()'s noise of 10 per channel.
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String path = save("c", 0L, jpeg.toByteArray());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewerActivity.class).putExtra("path", path);
        EventViewerActivity viewer = Robolectric.buildActivity(EventViewerActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.event_image);
        await(() -> image.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // narrower than the screen, so decoded at full size; the bright spot stays where it is,
        // and only the pixels at and around it, above the noise, are ringed in green
        assertEquals(64, shown.getWidth());
        assertTrue(Color.red(shown.getPixel(42, 22)) > 0xc0 && Color.blue(shown.getPixel(42, 22)) > 0xc0);
        boolean green = false;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                // Highlight pixels are strong green with no red; each one found must lie within 24
                // pixels of the spot on both axes.
                if (Color.green(shown.getPixel(x, y)) > 0xc0 && Color.red(shown.getPixel(x, y)) == 0) {
                    green = true;
                    assertTrue(Math.abs(x - 42) <= 24 && Math.abs(y - 22) <= 24);
                }
            }
        }
        // There must be at least one highlight pixel.
        assertTrue(green);
    }

    @Test
    public void settingsChoiceIsReadBackThroughSettingsManager() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first settings row opens the schedule choices, whose third item is the AC-only
        // option.
        settings.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Only on AC power", choices.getListView().getAdapter().getItem(2).toString());
        choices.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsManager.SCHEDULE_ONLY_WHEN_AC, SettingsManager.getScheduleOption());
    }

    @Test
    public void helpShowsItsText() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup content = help.findViewById(android.R.id.content);
        // The help text is the first child of the first view group under the content view.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Keep the camera covered."));
    }

    @Test
    public void listAndViewerMenusOpenSettingsAndHelp() {
        // The viewer gets a path with no record behind it, which is enough for checking its menu.
        Intent viewer = new Intent(RuntimeEnvironment.getApplication(), EventViewerActivity.class).putExtra("path", "none");
        for (Activity activity : new Activity[] {
                Robolectric.buildActivity(EventListActivity.class).setup().get(),
                Robolectric.buildActivity(EventViewerActivity.class, viewer).setup().get() }) {
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            // Both the list and the viewer menus have exactly two items.
            assertEquals(2, menu.size());
            assertStarts(activity, menu, R.id.menu_settings, "Settings", SettingsActivity.class);
            assertStarts(activity, menu, R.id.menu_help, "Help", HelpActivity.class);
        }
    }

    @Test
    public void mainMenuOpensSettingsAndHelpAndExitStopsTheService() {
        DecoHost host = new DecoHost(false);
        MainActivity main = host.launch();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertStarts(main, menu, R.id.menu_settings, "Settings", SettingsActivity.class);
        assertStarts(main, menu, R.id.menu_help, "Help", HelpActivity.class);

        // Exit stops DECOService and finishes the main screen.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
        assertEquals(DECOService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        host.finish();
    }

    @Test
    public void typefaceNamedInTheLayoutAttributesComesFromAssets() {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView view = new CustomTypefaceTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "BPreplay").build());
        assertNotNull(TypefaceManager.getTypeface("BPreplay"));
        assertEquals(TypefaceManager.getTypeface("BPreplay"), view.getTypeface());
        // Compares the reference with Typeface.DEFAULT, so falling back to the default face fails
        // the check.
        assertTrue(view.getTypeface() != Typeface.DEFAULT);
    }

    @Test
    public void disclaimerShowsARawTextResource() throws Exception {
        Activity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // R.java has no raw text resource of the app's own: the platform's loaderror page stands in
        Eula.showDisclaimer(activity, R.string.disclaimer_title, android.R.raw.loaderror, R.string.disclaimer_accept);
        String text;
        try (InputStream in = activity.getResources().openRawResource(android.R.raw.loaderror)) {
            // The "\\A" delimiter makes the whole stream a single token.
            text = new Scanner(in).useDelimiter("\\A").next();
        }
        CharSequence shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // Runs of whitespace are collapsed on both sides, so only the words and their order are
        // compared.
        assertEquals(text.replaceAll("\\s+", " ").trim(), shown.toString().replaceAll("\\s+", " ").trim());
    }

    /**
     * Checks an item's title, selects it and expects the named screen to be started next.
     */
    private static void assertStarts(Activity activity, RoboMenu menu, int id, String title, Class<?> screen) {
        assertEquals(title, menu.findItem(id).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(id));
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Saves a record with model.DataUtil under the data store the list reads, with a noise of 10 as
     * the fast filter's parameters; returns its path.
     */
    private static String save(String eventId, long acquisitionTime, byte[] jpeg) {
        ObservationData record = new ObservationData(acquisitionTime, 40L);
        record.setEventId(eventId);
        record.setData(jpeg);
        FilterParams fastFilter = new FilterParams();
        fastFilter.redNoise = fastFilter.greenNoise = fastFilter.blueNoise = 10;
        record.setFilter1Params(fastFilter);
        // The record's path is its event id plus ".ser" in the data store, which is where the list
        // reads records.
        record.setPath(ConfigManager.getAbsoluteDataStorePath() + "/" + eventId + ".ser");
        DataUtil.save(record);
        return record.getPath();
    }

    /** Turns the main looper, as a device's main thread does, while the screens' tasks run (up to a minute). */
    private static void await(BooleanSupplier done) {
        // The deadline is 60,000,000,000 ns, or one minute; the loop turns the looper every 10 ms
        // and returns at once if interrupted.
        for (long end = System.nanoTime() + 60000000000L; System.nanoTime() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last turn runs anything posted after the condition was last checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotatedListAndViewerGetNoResultOfTheirOldLoads() throws Exception {
        String path = save("d", 0L, Files.readAllBytes(new File("stubs/frames/frame-00.jpg").toPath()));
        List<Runnable> loads = new ArrayList<Runnable>();
        // Background tasks are put in the loads list instead of being run, so no load finishes
        // until the loop below runs it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewerActivity.class).putExtra("path", path);
        ActivityController<EventListActivity> list = Robolectric.buildActivity(EventListActivity.class).setup();
        ActivityController<EventViewerActivity> viewer = Robolectric.buildActivity(EventViewerActivity.class, intent).setup();
        ListView oldList = list.get().findViewById(R.id.list_view);
        ImageView oldImage = viewer.get().findViewById(R.id.event_image);
        list.recreate();
        viewer.recreate();
        // the loads of the destroyed screens end only now, with those of the new ones
        for (int i = 0; i < loads.size(); i++) {
            loads.get(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screens get nothing: the old list stays null and the old image stays
        // empty, while the new screens get the one record and its image.
        assertNull(((EventListAdapter) oldList.getAdapter()).getList());
        assertNull(oldImage.getDrawable());
        assertEquals(1, ((ListView) list.get().findViewById(R.id.list_view)).getAdapter().getCount());
        assertNotNull(((ImageView) viewer.get().findViewById(R.id.event_image)).getDrawable());
    }
}
