/*
 * Robolectric tests drive MainActivity through whole local games. They start screens by drawer
 * actions, tap dice, the roll button and cells, swipe the board, then check the toolbar, the
 * drawers, the saved scores and the high-score list. Helpers read state from the views: dice()
 * takes each Dice from its view's click listener, icon() the resource a drawable was made from,
 * and row() a high-score line as text. Time moves only by idling the main looper, so each step
 * waits out the game's delays before the next. Ids such as DICE, CELLS, SCORES and BONUS come from
 * the static import of PointsRulesTest.
 */
package fr.lorvazo.yams;

import static fr.lorvazo.yams.PointsRulesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import fr.lorvazo.yams.helpers.*;
import fr.lorvazo.yams.scores.*;
import fr.lorvazo.yams.settings.PlayersActivity;

/** Local games from MainActivity's drawer to the high scores. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalGameTest {
    /**
     * The three throw indicators, in throw order.
     */
    static final int[] TURNS = {R.id.turn1, R.id.turn2, R.id.turn3};

    @After
    public void drawFramesAsBefore() {
        // The real-draw flag is static, so a test that turns it on would pass it to the next test;
        // it is set back to false after each one.
        ShadowView.setUseRealDrawTraversals(false);
    }

    static void idle(long ms) {
        // Runs the main-looper tasks due within ms while moving the clock, which lets animations,
        // throws and delayed hints finish.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(MainActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    /** The game's dice, reached through their views while they can be tapped. */
    static Dice[] dice(Activity a) {
        // A die is reachable only while its view has the Dice as its click listener; a view with
        // no listener gives a null entry.
        Dice[] d = new Dice[5];
        for (int i = 0; i < 5; i++)
            d[i] = (Dice) shadowOf((View) a.findViewById(DICE[i])).getOnClickListener();
        return d;
    }

    static int[] faces(Dice[] d) {
        // Faces in dice order, read from each die's mCurrentValue rather than from the pictures.
        int[] f = new int[5];
        for (int i = 0; i < 5; i++)
            f[i] = d[i].mCurrentValue;
        return f;
    }

    static int icon(Activity a, int id) {
        // The resource id the drawable was made from, so it compares directly with ids such as
        // R.drawable.turn_played.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger pulling the board down. */
    static void swipe(Activity a) {
        View v = a.findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        // Thirty-one events at x 100, 40 pixels apart from y 10 to 1210: one DOWN, 29 MOVEs and
        // one UP, all with the same timestamp.
        for (int y = 10; y <= 1210; y += 40)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN
                    : y == 1210 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        // 800 ms lets the refresh that the pull starts finish.
        idle(800);
    }

    static void tapRoll(Activity a) {
        // A press and then a release on the roll button; the 600 ms idle lets the throw settle.
        StartTest.touch(a.findViewById(R.id.btn_roll), MotionEvent.ACTION_DOWN);
        StartTest.touch(a.findViewById(R.id.btn_roll), MotionEvent.ACTION_UP);
        idle(600);
    }

    /** Opens the right drawer by the game menu's item, then closes it; returns the drawer. */
    static View rightDrawer(MainActivity a, int item) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        // The opening animation runs only while the looper idles, so the drawer counts as open
        // only after it.
        idle(1000);
        DrawerLayout drawers = a.findViewById(R.id.drawer_layout);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        // Closed again so the game view is tappable next; the drawer's content stays in the layout
        // and can still be read.
        drawers.closeDrawer(GravityCompat.END);
        idle(1000);
        return a.findViewById(R.id.help_drawer);
    }

    /** A game of one (animations off) started by the action, cells played in order. */
    static void playSolo(MainActivity a, int action) {
        // Zero or below plays a game already on screen, as after the home Play button.
        if (action > 0)
            StartTest.drawerAction(a, action);
        idle(1200);
        // Thirteen cells, one per turn, each taken at once with the dice of that turn's first
        // throw.
        for (int cell = 0; cell < 13; cell++) {
            a.findViewById(CELLS[cell]).performClick();
            idle(600);
        }
    }

    static AlertDialog nameDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog still showing counts, so once the last one is dismissed this gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void answer(String name, int button) {
        AlertDialog dialog = nameDialog();
        ((EditText) dialog.findViewById(R.id.et)).setText(name);
        // The 1000 ms idle lets the answer be stored and the score screen be started.
        dialog.getButton(button).performClick();
        idle(1000);
    }

    static <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each expected screen must
        // be read in the order it was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the started intent.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    /** The local tab of the ScoresActivity just started. */
    static RecyclerView localScores() {
        // The local tab is the fragment tagged with the pager id and position 0.
        return open(ScoresActivity.class).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.recyclerView);
    }

    /** "rank who score", then " *" when the row is marked. */
    static String row(RecyclerView list, int i) {
        View item = list.findViewHolderForAdapterPosition(i).itemView;
        // The three texts joined by spaces, for example "1 Ann 104", with " *" added when the
        // background has the score_item_hilit color.
        String row = "";
        for (int id : new int[]{R.id.rank, R.id.who, R.id.score})
            row += ((TextView) item.findViewById(id)).getText() + " ";
        boolean marked = ((ColorDrawable) item.getBackground()).getColor() == item.getContext().getColor(R.color.score_item_hilit);
        return row.trim() + (marked ? " *" : "");
    }

    @Test
    public void onePlayerPlaysThirteenTurnsAndFindsTheirRowMarkedInTheHighScores() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // frames drawn: the swipe's spinner ends and throws
        MainActivity a = StartTest.launch().get();
        // A score whose sheet was never played is saved first as Low, so the new game has to rank
        // above it, with Low second at 0.
        new Db(a).saveLocalScore("Low", new Sheet(a).points);
        StartTest.drawerAction(a, 2);
        idle(2000);
        assertEquals("Player 1", title(a));
        // A game of one puts the help list in the right drawer, with 10 entries.
        assertEquals(10, ((ListView) rightDrawer(a, R.id.help).findViewById(R.id.list)).getCount());
        Dice[] d = dice(a);
        int total = 0;
        for (int cell = 0; cell < 13; cell++) {
            // The first two turns also check keeping a die, the swipe, the roll and the throw
            // limit; later turns score the dice of the first throw.
            if (cell < 2) {
                a.findViewById(DICE[0]).performClick();
                int kept = d[0].mCurrentValue;
                swipe(a);
                tapRoll(a);
                // The opening throw, the swipe and the roll use all three indicators.
                for (int turn : TURNS)
                    assertEquals(R.drawable.turn_played, icon(a, turn));
                assertEquals(kept, (int) d[0].mCurrentValue);
                assertEquals(View.VISIBLE, a.findViewById(R.id.fix1).getVisibility());
                int[] shown = faces(d); // no fourth throw
                tapRoll(a);
                swipe(a);
                // Neither a fourth roll nor another swipe changes the faces.
                assertArrayEquals(shown, faces(d));
                ShadowView.setUseRealDrawTraversals(cell == 0); // then no frames: faster
            }
            // same counts dice showing cell + 1: faces 3, 3, 5, 1, 3 in cell 2 give same 3 and a
            // score of 9; sum is the chance score for cell 12.
            int sum = 0, same = 0;
            for (int f : faces(d)) {
                sum += f;
                same += f == cell + 1 ? 1 : 0;
            }
            a.findViewById(CELLS[cell]).performClick();
            int score = Integer.parseInt(text(a, SCORES[cell]));
            // Only the upper cells and chance are asserted here, since their scores follow from
            // counts or the sum alone.
            if (cell < 6 || cell == 12)
                assertEquals(cell < 6 ? same * (cell + 1) : sum, score);
            // The bonus cell is added once, right after the sixth upper cell, as the total shown
            // by then includes it.
            total += score + (cell == 5 ? Integer.parseInt(text(a, SCORES[BONUS])) : 0);
            assertEquals("" + total, text(a, R.id.total_score));
            idle(1400);
        }
        // A solo game ends on the name dialog; the name given also becomes slot 0's name.
        answer("Ann", AlertDialog.BUTTON_POSITIVE);
        RecyclerView list = localScores();
        assertEquals("1 Ann " + total + " *", row(list, 0));
        assertEquals("2 Low 0", row(list, 1));
        assertEquals("Ann", Preferences.getPlayerName(a, 0));
    }

    @Test
    public void nameDialogCancelKeepsTheDefaultNameAnEmptyNameIsKeptThenNoMoreDialog() throws Exception {
        MainActivity a = StartTest.launch().get();
        // Animations go off, so the short idles in playSolo are enough for each throw.
        a.findViewById(R.id.option_animations).performClick();
        a.findViewById(R.id.button_play).performClick(); // one present player: a game of one
        playSolo(a, 0);
        answer("Bob", AlertDialog.BUTTON_NEGATIVE); // typed, then Cancel: the default stays
        // Each finished game starts ScoresActivity, whose intent has to be taken before the next
        // game starts.
        localScores();
        playSolo(a, 2);
        // An empty name is accepted and saved; after it, the title stays empty and no dialog asks
        // again.
        answer("", AlertDialog.BUTTON_POSITIVE);
        localScores();
        playSolo(a, 2);
        assertEquals("", title(a));
        assertNull(nameDialog());
        localScores();
        List<String> who = new ArrayList<>();
        for (DbScore score : new Db(a).getScores())
            who.add(score.who);
        who.sort(null);
        // Sorted, the three saved names are the two empty ones and the default Player 1 kept by
        // Cancel.
        assertEquals(List.of("", "", "Player 1"), who);
    }

    @Test
    public void threePlayersNamedInTheSettingsTakeTurnsOnTheScoreBoardAndTheWinnerIsNamed() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // frames drawn move the drawer
        MainActivity a = StartTest.launch().get();
        // Action 6 starts PlayersActivity, built here from the intent that MainActivity started.
        StartTest.drawerAction(a, 6);
        ActivityController<PlayersActivity> settings = Robolectric.buildActivity(PlayersActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        LinearLayout slots = settings.get().findViewById(R.id.players);
        assertEquals(Preferences.MAX_PLAYERS, slots.getChildCount());
        String[] names = {"Ann", "Bob", "Cy"};
        for (int i = 0; i < 3; i++) {
            ViewGroup slot = (ViewGroup) slots.getChildAt(i);
            if (i > 0)
                slot.getChildAt(0).performClick(); // present
            ((EditText) slot.getChildAt(1)).setText(names[i]);
        }
        // pause() stores the boxes and names through PlayersActivity.onPause, before the game
        // reads them.
        settings.pause();

        // Animations go off, so 600 ms between turns is enough.
        a.findViewById(R.id.option_animations).performClick();
        StartTest.drawerAction(a, 3);
        idle(1200);
        TableLayout board = rightDrawer(a, R.id.scoreboard).findViewById(R.id.table);
        ShadowView.setUseRealDrawTraversals(false);
        int[] totals = new int[3];
        for (int turn = 0; turn < 39; turn++) {
            // Players take turns one after another, each playing cell turn / 3: turn 7 is player 1
            // on cell 2.
            int player = turn % 3, cell = turn / 3;
            assertEquals(names[player], title(a));
            a.findViewById(CELLS[cell]).performClick();
            // Rows: the three names, six upper cells, the bonus, the lower cells.
            TableRow line = (TableRow) board.getChildAt(3 + cell + (cell < 6 ? 0 : 1));
            // Player columns start at index 1 of each row.
            assertEquals(text(a, SCORES[cell]), ((TextView) line.getChildAt(player + 1)).getText().toString());
            // Right after a cell is played, total_score shows that player's total.
            totals[player] = Integer.parseInt(text(a, R.id.total_score));
            idle(600);
        }
        int winner = 0;
        for (int player = 1; player < 3; player++)
            if (totals[player] > totals[winner])
                winner = player;
        assertEquals(a.getString(R.string.winner_is, names[winner]), title(a));
        assertEquals("" + totals[winner], text(a, R.id.total_score));
        // With several players no name is asked, and the winner's row is the marked first line.
        assertNull(nameDialog());
        assertEquals("1 " + names[winner] + " " + totals[winner] + " *", row(localScores(), 0));
    }

    @Test
    public void withNobodyPresentSeveralPlayersStartsNoGameAndAsksForAPlayer() throws Exception {
        MainActivity a = StartTest.launch().get();
        StartTest.drawerAction(a, 6);
        ActivityController<PlayersActivity> settings = Robolectric.buildActivity(PlayersActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        ((ViewGroup) ((LinearLayout) settings.get().findViewById(R.id.players)).getChildAt(0)).getChildAt(0).performClick();
        settings.pause();

        StartTest.drawerAction(a, 3);
        idle(1200);
        assertEquals(a.getString(R.string.wait_players), ShadowToast.getTextOfLatestToast());
        // No game replaced the home screen.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    /** Sounds played since the last call. */
    static int played(Activity a) throws Exception {
        // soundPool is a private field of SoundEffects, so it is read by reflection to get at its
        // shadow.
        Field field = SoundEffects.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(SoundEffects.getInstance(a)));
        int n = 0;
        for (int sound : new int[]{R.raw.blocage, R.raw.lancer, R.raw.selection})
            n += pool.getResourcePlaybacks(sound).size();
        // Clearing the record makes each call count only the sounds played since the previous one.
        pool.clearPlayed();
        return n;
    }

    @Test
    public void theGameObeysTheFourOptions() throws Exception {
        MainActivity a = StartTest.launch().get();
        // The first call discards the sounds played during launch.
        played(a);
        StartTest.drawerAction(a, 2);
        idle(2000);
        // With animations on, the dice have an AnimationDrawable background.
        assertTrue(a.findViewById(DICE[0]).getBackground() instanceof AnimationDrawable);
        int sum = 0;
        for (int f : faces(dice(a)))
            sum += f;
        // With helps on, the chance help shows the sum of the faces.
        assertEquals("" + sum, text(a, R.id.help_chance));
        assertTrue(played(a) > 0);
        Sheet full = new Sheet(a);
        full.show(2, 2, 2, 5, 5);
        int toasts = ShadowToast.shownToastCount();
        full.points.displayPopup(1);
        // With popups on, the popup is a toast whose view holds an image.
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.image));

        // Each of the four options is tapped once, which turns sound, animations, popups and helps
        // off, as the checks below show.
        for (int option : new int[]{R.id.option_sound, R.id.option_animations, R.id.option_popups, R.id.option_helps})
            a.findViewById(option).performClick();
        full.points.displayPopup(1);
        // Only the first popup made a toast; the second one made none.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        StartTest.drawerAction(a, 2);
        played(a);
        idle(1200);
        // Without animations the opening throw is done within 1200 ms.
        assertEquals(R.drawable.turn_played, icon(a, R.id.turn1));
        assertFalse(a.findViewById(DICE[0]).getBackground() instanceof AnimationDrawable);
        assertEquals("", text(a, R.id.help_chance));
        a.findViewById(DICE[0]).performClick();
        tapRoll(a);
        a.findViewById(CELLS[12]).performClick();
        idle(600);
        // With sound off, neither the roll nor the choice of a cell played anything.
        assertEquals(0, played(a));
    }

    /** Dice, fixed markers, throw indicators, cells and total as shown. */
    static String board(Activity a) {
        // The faces, then each marker's visibility, each indicator's resource, each cell's text
        // and the total, as one string to compare before and after recreation.
        String shown = Arrays.toString(faces(dice(a)));
        for (int id : new int[]{R.id.fix1, R.id.fix2, R.id.fix3, R.id.fix4, R.id.fix5})
            shown += a.findViewById(id).getVisibility() + ",";
        for (int id : TURNS)
            shown += icon(a, id) + ",";
        for (int id : SCORES)
            shown += text(a, id) + ",";
        return shown + text(a, R.id.total_score);
    }

    @Test
    public void recreatedMidTurnTheGameComesBackAsItWas() throws Exception {
        ActivityController<MainActivity> controller = StartTest.launch();
        MainActivity a = controller.get();
        StartTest.drawerAction(a, 2);
        idle(2000);
        // A played cell, a kept die and two throws make up the state that must survive.
        a.findViewById(CELLS[5]).performClick();
        idle(1500);
        a.findViewById(DICE[1]).performClick();
        tapRoll(a);
        String shown = board(a);
        int kept = dice(a)[1].mCurrentValue;

        // The activity is destroyed and rebuilt, and the game fragment comes back from saved
        // state.
        controller.recreate();
        idle(100);
        a = controller.get();
        assertEquals(shown, board(a));
        // performClick returns false when no listener took the tap, so the played cell is closed.
        assertFalse(a.findViewById(CELLS[5]).performClick()); // played
        Dice[] d = dice(a);
        // The throw count survived: the roll after recreation is the third throw, and the kept die
        // keeps its face.
        tapRoll(a);
        assertEquals(R.drawable.turn_played, icon(a, R.id.turn3));
        assertEquals(kept, (int) d[1].mCurrentValue);
    }

    static String hint() {
        // The hint text sits in the toast's custom view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void fiveSecondsIdleInAGameShowTheNextStepAsAHint() throws Exception {
        MainActivity a = StartTest.launch().get();
        a.findViewById(R.id.option_popups).performClick();
        StartTest.drawerAction(a, 2);
        idle(2000);
        int toasts = ShadowToast.shownToastCount();
        // After the 2000 ms start, 3000 ms more bring no toast; 2000 ms after that bring the first
        // hint, so the hint comes between 5 and 7 seconds into the turn.
        idle(3000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        idle(2000);
        assertEquals(a.getString(R.string.keep_dice_or_swipe_to_refresh_dice), hint());
        a.findViewById(DICE[0]).performClick();
        idle(5000);
        // The hint follows the state: once a die is kept, only the swipe is suggested.
        assertEquals(a.getString(R.string.swipe_to_refresh_dice), hint());
        tapRoll(a);
        tapRoll(a);
        idle(5000);
        // After the third throw only the choice of a cell is left.
        assertEquals(a.getString(R.string.select_combination), hint());
    }

    @Test
    public void localScoresAreListedByScoreAndATapOpensTheScoreSheet() throws Exception {
        MainActivity a = StartTest.launch().get();
        Sheet sheet = new Sheet(a);
        // Bob scores 30 in chance; Cy scores 50 in yams plus 2 in aces, 52; Dan scores 3 * 4 + 1 =
        // 13 in carré. Saved in that order, they are listed by score.
        sheet.play(Points.CHANCE, 6, 6, 6, 6, 6);
        new Db(a).saveLocalScore("Bob", sheet.points);
        sheet.clear().play(Points.YAMS, 4, 4, 4, 4, 4);
        sheet.play(Points.AS, 1, 1, 2, 3, 4);
        new Db(a).saveLocalScore("Cy", sheet.points);
        sheet.clear().play(Points.CARRE, 3, 3, 3, 3, 1);
        new Db(a).saveLocalScore("Dan", sheet.points);
        a.findViewById(R.id.button_scores).performClick();
        RecyclerView list = localScores();
        assertEquals("1 Cy 52", row(list, 0));
        assertEquals("2 Bob 30", row(list, 1));
        assertEquals("3 Dan 13", row(list, 2));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        DisplayScoreActivity shown = open(DisplayScoreActivity.class);
        assertEquals("52 - Cy", shown.getSupportActionBar().getTitle().toString());
        // Fourteen fields in SCORES order; Cy's sheet holds 2 in the first and 50 at index 11.
        String[] fields = "2;0;0;0;0;0;0;0;0;0;0;50;0;0".split(";");
        for (int i = 0; i < 14; i++)
            assertEquals(fields[i], text(shown, SCORES[i]));
    }
}
