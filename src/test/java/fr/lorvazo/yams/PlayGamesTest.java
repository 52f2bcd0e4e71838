/*
 * Drives whole and partial one-player games on MainActivity and checks what the Games class
 * recorded for sign-in, achievements and leaderboards. Dice faces are loaded and score cells
 * tapped, and the result is read from the intents that drawer actions 8 (leaderboards) and 9
 * (achievements) start; action 10 signs out. Games keeps its data in static containers of its
 * nested classes, so the @Before method empties them and no test sees another's unlocks or scores.
 * score and unlocked expect newGame to have started a game first; playGame chains them through all
 * thirteen cells.
 */
package fr.lorvazo.yams;

import static fr.lorvazo.yams.PointsRulesTest.DICE;
import static fr.lorvazo.yams.PointsRulesTest.CELLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.lorvazo.yams.scores.ScoresActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Google Play Games sign-in, achievements and leaderboard through the Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    static final String YAMS1 = "achievement_1_yams", YAMS2 = "achievement_2_yams_on_the_game",
            CHANCE30 = "achievement_max_chance__30_points", LARGE2 = "achievement_2_large_straights_on_the_game",
            ALL = "achievement_all_right_combinations";

    /** The stand-in keeps one player's data per process: each test starts with a fresh account. */
    @Before
    public void freshPlayGamesAccount() throws Exception {
        // Each field is read with a null receiver, as a static field, and setAccessible lets
        // private ones be read.
        for (Class<?> c : Games.class.getDeclaredClasses())
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object kept = f.get(null);
                // The containers are emptied in place rather than replaced, so any code already
                // holding them sees the clearing; fields of other types are left as they are.
                if (kept instanceof Map) ((Map<?, ?>) kept).clear();
                if (kept instanceof Collection) ((Collection<?>) kept).clear();
            }
    }

    /** One-player game (action 2), dice without animation (option button), first throw done. */
    static void newGame(MainActivity a) {
        // The button toggles, and options are kept from one launch to the next, so it is clicked
        // only while animations are on; a blind click could turn them back on.
        if (((YatzyApp) a.getApplication()).mGameOptions.getChecked(GameOptions.ANIMATIONS))
            a.findViewById(R.id.option_animations).performClick();
        StartTest.drawerAction(a, 2);
        // One second of main-looper time lets the first throw finish before any dice are loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Loads the thrown dice with the given faces (none: as thrown), taps the cell, waits for the next turn. */
    static void score(MainActivity a, int cell, int... faces) {
        // Only the first faces.length dice, in DICE order, are changed; the Dice object is the
        // click listener of its view, which is how the test reaches setNewValue.
        for (int i = 0; i < faces.length; i++)
            ((Dice) shadowOf((View) a.findViewById(DICE[i])).getOnClickListener()).setNewValue(faces[i]);
        a.findViewById(cell).performClick();
        // 500 ms of looper time lets the game move on to the next turn before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Intent open(MainActivity a, int action) {
        // Queued started activities are dropped first, so the returned intent comes from this
        // action and not from an earlier one such as the scores screen at game end; it is null if
        // the action starts nothing.
        shadowOf(a).clearNextStartedActivities();
        StartTest.drawerAction(a, action);
        return shadowOf(a).getNextStartedActivity();
    }

    static List<String> unlocked(MainActivity a) {
        Intent achievements = open(a, 9);
        assertEquals(Games.ACTION_ACHIEVEMENTS, achievements.getAction());
        return achievements.getStringArrayListExtra(Games.EXTRA_UNLOCKED_ACHIEVEMENTS);
    }

    static boolean playEntries(MainActivity a) {
        List<Long> actions = StartTest.drawerActions(a);
        // Entries 8, 9 and 10 must appear together or not at all; the result says whether the
        // signed-in entries are present.
        assertEquals(actions.contains(8L), actions.containsAll(Arrays.asList(8L, 9L, 10L)));
        return actions.contains(8L);
    }

    /** A whole game: the Yams cell and the chance with five sixes, the other cells as thrown. */
    static void playGame(MainActivity a) {
        newGame(a);
        // CELLS ends with chance, after Yams, so its five sixes count as a further Yams: the Yams
        // cell shows 50 + 100 = 150 and the chance 30, which gives YAMS1, YAMS2 and CHANCE30.
        for (int cell : CELLS)
            if (cell == R.id.point_yams || cell == R.id.point_chance) score(a, cell, 6, 6, 6, 6, 6);
            else score(a, cell);
        // Confirms the end-of-game dialog, then idles so what follows the game runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInPlayShowAchievementsAndScoreSignOutIsRemembered() throws Exception {
        MainActivity a = StartTest.launch().get();
        assertFalse(playEntries(a));
        a.findViewById(R.id.sign_in_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(playEntries(a));
        // A new activity in the same process is signed in without a tap, because sign-in was kept
        // from the previous start.
        a = StartTest.launch().get();   // signed in at the last start: connects by itself
        assertTrue(playEntries(a));

        playGame(a);
        assertEquals("150", ((TextView) a.findViewById(R.id.score_yams)).getText().toString());
        assertTrue(unlocked(a).containsAll(Arrays.asList(YAMS1, YAMS2, CHANCE30)));
        Intent leaderboards = open(a, 8);
        assertEquals(Games.ACTION_LEADERBOARDS, leaderboards.getAction());
        // The bundle maps each leaderboard id to the submitted score; the total shown on the sheet
        // must equal the value under leaderboard1.
        Bundle scores = leaderboards.getBundleExtra(Games.EXTRA_LEADERBOARD_SCORES);
        assertEquals(((TextView) a.findViewById(R.id.total_score)).getText().toString(),
                "" + scores.getLong(a.getString(R.string.leaderboard1)));

        // After sign-out the entries go away on this activity and stay away on a fresh launch.
        StartTest.drawerAction(a, 10);
        assertFalse(playEntries(a));
        assertFalse(playEntries(StartTest.launch().get()));
    }

    @Test
    public void signedOutAGameSubmitsNothingAndThrowsNothing() throws Exception {
        MainActivity a = StartTest.launch().get();
        playGame(a);
        // Signed out, the end of the game opens ScoresActivity directly.
        assertEquals(ScoresActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.sign_in_button).performClick();
        ShadowLooper.idleMainLooper();
        // Signing in afterwards finds no achievements and an empty leaderboard bundle, so the
        // finished game was not kept to be sent later.
        assertTrue(unlocked(a).isEmpty());
        assertTrue(open(a, 8).getBundleExtra(Games.EXTRA_LEADERBOARD_SCORES).isEmpty());
    }

    @Test
    public void yamsChanceStraightsAndCombinationsUnlockByTheirRules() throws Exception {
        MainActivity a = StartTest.launch().get();
        a.findViewById(R.id.sign_in_button).performClick();
        newGame(a);
        score(a, R.id.point_yams, 1, 2, 3, 4, 6);        // Yams cell taken as 0
        score(a, R.id.point_brelan, 6, 6, 6, 6, 6);      // a Yams elsewhere: no bonus on a 0
        score(a, R.id.point_petite, 1, 2, 3, 4, 6);      // small straight only
        score(a, R.id.point_grande, 1, 1, 3, 4, 5);      // large straight cell taken as 0
        score(a, R.id.point_chance, 6, 6, 6, 6, 5);      // 29
        score(a, R.id.point_carre, 2, 2, 2, 2, 3);
        score(a, R.id.point_full, 2, 2, 3, 3, 3);        // four combinations of six scored
        // Yams was taken as 0, so the later Yams in the brelan earns no 100 bonus; chance 29 is
        // below 30, and only four of the six combination cells score, so nothing unlocks.
        assertEquals("0", ((TextView) a.findViewById(R.id.score_yams)).getText().toString());
        assertTrue(unlocked(a).isEmpty());

        newGame(a);
        score(a, R.id.point_yams, 6, 6, 6, 6, 6);
        // A first Yams of 50 unlocks YAMS1 immediately.
        assertEquals(Arrays.asList(YAMS1), unlocked(a));
        score(a, R.id.point_carre, 5, 5, 5, 5, 5);
        score(a, R.id.point_brelan, 4, 4, 4, 4, 4);      // each further Yams adds 100
        assertEquals("250", ((TextView) a.findViewById(R.id.score_yams)).getText().toString());
        score(a, R.id.point_petite, 1, 2, 3, 4, 5);      // a large straight in the small one counts
        score(a, R.id.point_full, 2, 2, 3, 3, 3);
        // YAMS2 comes from the second Yams in the game, scored in the carre.
        assertEquals(Arrays.asList(YAMS1, YAMS2), unlocked(a));
        score(a, R.id.point_grande, 2, 3, 4, 5, 6);
        score(a, R.id.point_chance, 6, 6, 6, 6, 6);
        // The second large straight gives LARGE2, every combination cell now scores for ALL, and
        // chance 30 comes last, so CHANCE30 ends the list.
        assertEquals(Arrays.asList(YAMS1, YAMS2, LARGE2, ALL, CHANCE30), unlocked(a));
    }

    @Test
    public void upperCellsUnlockTwoThreeAndFourDiceOfEachFace() throws Exception {
        MainActivity a = StartTest.launch().get();
        a.findViewById(R.id.sign_in_button).performClick();
        List<String> expected = new java.util.ArrayList<>();
        // One game for each n from 2 to 4; the expected list grows across the games, since earlier
        // unlocks stay.
        for (int n = 2; n <= 4; n++) {
            newGame(a);
            for (int face = 1; face <= 6; face++) {
                int[] dice = new int[5];
                // n dice show the face and the rest the next face, with 6 wrapping to 1; for n = 3
                // and face 6 this gives 6, 6, 6, 1, 1.
                for (int i = 0; i < 5; i++) dice[i] = i < n ? face : face % 6 + 1;
                // Upper cells are the first six entries of CELLS, so CELLS[face - 1] is the cell
                // for that face.
                score(a, CELLS[face - 1], dice);
                if (face == 5) assertEquals(expected, unlocked(a));   // all six cells needed
            }
            expected.add("achievement_" + n + "_dice_on_1_to_6");
            assertEquals(expected, unlocked(a));
        }
    }
}
