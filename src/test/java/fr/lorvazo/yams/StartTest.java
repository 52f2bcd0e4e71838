/*
 * Launches the app from the manifest's launcher intent and checks the home screen, the navigation
 * drawer, the option buttons, the Discover screen and the invitation. launch, drawerAction and
 * drawerActions are the helpers the other test classes use to start the app and tap drawer
 * entries. Drawer entries are told apart by their adapter item ids, the action numbers. Each
 * launch builds a new activity in the same process, so state kept between launches, such as
 * options, sign-in and whether the drawer was opened, carries over within a test and the order of
 * steps matters.
 */
package fr.lorvazo.yams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the manifest's launcher activity as a person does. The first test writes the home
 * screen to target/screen-home.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * asSubclass throws if the launcher class is not a MainActivity; setup takes the activity
     * through creation to resume, and idling runs the work it posted.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.lorvazo.yams");
        Class<? extends MainActivity> cls = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        // The cast is needed because buildActivity returns a controller typed on the subclass.
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(cls, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Taps the drawer entry of the given action, as a person does.
     */
    public static void drawerAction(Activity activity, int action) {
        ListView list = activity.findViewById(R.id.list);
        // Every row whose item id equals the action is clicked; with no match nothing happens, and
        // the looper is still idled so the click's work runs.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItemId(i) == action)
                shadowOf(list).performItemClick(i);
        ShadowLooper.idleMainLooper();
    }

    static List<Long> drawerActions(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<Long> actions = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItemId(i) != 0)
                actions.add(list.getAdapter().getItemId(i));
        return actions;
    }

    @Test
    public void startShowsHomeAndTheDrawerUntilTheUserOpensIt() throws Exception {
        Activity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Signed out at first start, the drawer lists actions 1 to 6 and 13, without the Play
        // entries 8 to 10.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 13L), drawerActions(activity));
        for (int id : new int[]{R.id.option_sound, R.id.option_animations, R.id.option_popups,
                R.id.option_helps, R.id.sign_in_button})
            assertTrue(activity.findViewById(id).isShown());

        // Closed without animation so the home views are shown at once.
        drawer.closeDrawer(GravityCompat.START, false);
        for (int id : new int[]{R.id.toolbar, R.id.button_play, R.id.button_scores, R.id.button_more})
            assertTrue(activity.findViewById(id).isShown());
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into a bitmap and written as PNG, relative to the working
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Shown on launch until the user has opened it once.
        assertTrue(((DrawerLayout) launch().get().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        drawer.openDrawer(GravityCompat.START, false);
        assertFalse(((DrawerLayout) launch().get().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    static void touch(View v, int action) {
        // A single event at (1, 1) with no meta state; down shows the button's hint and up clears
        // it.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void optionButtonsSwitchShowTheirHintAndAreKept() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        int[] buttons = {R.id.option_sound, R.id.option_animations, R.id.option_popups, R.id.option_helps};
        int[] offIcons = {R.drawable.ic_notifications_off_grey600_24dp, R.drawable.ic_videocam_off_grey600_24dp,
                R.drawable.ic_not_interested_grey600_24dp, R.drawable.ic_info_outline_grey600_24dp};
        int[] offHints = {R.string.option_sound_off, R.string.option_anims_off, R.string.option_popups_off,
                R.string.option_helps_off};
        TextView hint = activity.findViewById(R.id.helpText);
        // Each option starts on, so one click turns it off; index i is both the button's place in
        // these arrays and its GameOptions index.
        for (int i = 0; i < 4; i++) {
            ImageButton button = activity.findViewById(buttons[i]);
            touch(button, MotionEvent.ACTION_DOWN);
            assertEquals(activity.getString(offHints[i]), hint.getText().toString());
            touch(button, MotionEvent.ACTION_UP);
            assertEquals("", hint.getText().toString());
            button.performClick();
            assertEquals(offIcons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            assertFalse(((YatzyApp) activity.getApplication()).mGameOptions.getChecked(i));
        }
        // The helps option stays off both when the activity is recreated and on a new launch; a
        // click turns it back on and restores the info icon.
        controller.recreate();
        ImageButton helps = controller.get().findViewById(R.id.option_helps);
        assertEquals(offIcons[3], shadowOf(helps.getDrawable()).getCreatedFromResId());
        MainActivity restarted = launch().get();
        helps = restarted.findViewById(R.id.option_helps);
        assertEquals(offIcons[3], shadowOf(helps.getDrawable()).getCreatedFromResId());
        helps.performClick();
        assertEquals(R.drawable.ic_info_grey600_24dp, shadowOf(helps.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moreOpensDiscoverWhoseCardsOpenTheirStoreLinks() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.button_more).performClick();
        Intent discover = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscoverActivity.class.getName(), discover.getComponent().getClassName());
        DiscoverActivity screen = Robolectric.buildActivity(DiscoverActivity.class, discover).setup().get();
        int[] cards = {R.id.card_view_yatzyio, R.id.card_view_xmltv, R.id.card_view_arithmetis};
        String[] apps = {"fr.lorvazo.yatzyio", "fr.lorvazo.xmltvprograms", "fr.lorvazo.arithmetis"};
        // cards and apps are parallel arrays: each card must start a view intent on the market
        // details URI of its package.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(cards[i]).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("market://details?id=" + apps[i], view.getData().toString());
        }
    }

    @Test
    public void inviteFriendsSendsTheInvitation() throws Exception {
        MainActivity activity = launch().get();
        // Action 13 sends the invitation text in a send intent.
        drawerAction(activity, 13);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_invite_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
