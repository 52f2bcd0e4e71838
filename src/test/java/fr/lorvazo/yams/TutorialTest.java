/*
 * Runs the tutorial from drawer entry 1 and follows its help text step by step. Each step idles
 * the main looper for a second, reads the message, and then acts on it: it taps the roll button,
 * keeps the dice the message names, or taps the one score cell that has a click listener. It then
 * checks that the text changed. face reads a die's value from the resource its background came
 * from, and named reads the wanted faces from the message. After the loop the test checks the
 * number of taps and the whole final score sheet.
 */
package fr.lorvazo.yams;

import static fr.lorvazo.yams.PointsRulesTest.DICE;
import static fr.lorvazo.yams.PointsRulesTest.CELLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drawer entry 1 (tutorial) played as a user: read the help message, tap the dice it names, the
 * roll button, or the one cell left enabled, until "game is finished"; with and without the dice
 * animation. Dice the message does not name are tapped first and must not move the script on.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    /**
     * Indexed like DICE: FIX[i] is the marker of die i, and a named die is tapped only while its
     * marker is hidden.
     */
    private static final int[] FIX = {R.id.fix1, R.id.fix2, R.id.fix3, R.id.fix4, R.id.fix5};
    /**
     * FACES[f] is the image of face f + 1, which face relies on to turn a resource id back into 1
     * to 6.
     */
    private static final int[] FACES = {R.drawable.de1, R.drawable.de2, R.drawable.de3,
            R.drawable.de4, R.drawable.de5, R.drawable.de6};
    private static final int[] SCORES = {R.id.score_1, R.id.score_2, R.id.score_3, R.id.score_4,
            R.id.score_5, R.id.score_6, R.id.score_brelan, R.id.score_carre, R.id.score_full,
            R.id.score_petite, R.id.score_grande, R.id.score_yams, R.id.score_chance};

    @Test
    public void tutorialRunsToItsEndWithAnimations() throws Exception {
        play(true);
    }

    @Test
    public void tutorialRunsToItsEndWithoutAnimations() throws Exception {
        play(false);
    }

    /** The face a die shows: its image, or the last frame of its throw animation. */
    private static int face(View die) {
        Drawable shown = die.getBackground();
        // With animations on, the background is the throw animation; its last frame is taken as
        // the face the die shows.
        if (shown instanceof AnimationDrawable)
            shown = ((AnimationDrawable) shown).getFrame(((AnimationDrawable) shown).getNumberOfFrames() - 1);
        // Robolectric's shadow records the resource a drawable was created from; that id is looked
        // up in FACES.
        int res = shadowOf(shown).getCreatedFromResId();
        for (int f = 0; f < 6; f++)
            if (FACES[f] == res)
                return f + 1;
        throw new AssertionError("die shows no face: " + res);
    }

    /** The faces a "Keep ..." message names, in words (the one, the sixes) or digits (1-2-3-4). */
    private static Set<Integer> named(String message) {
        Set<Integer> faces = new HashSet<>();
        // Words are matched on their first two letters, so "fours" gives "fo", index 3, face 4,
        // and "sixes" gives "si", face 6. In "1-2-3-4" the hyphens are word boundaries, so each
        // digit counts alone. "Keep the one and the sixes" gives {1, 6}.
        Matcher m = Pattern.compile("\\b(ones?|twos|threes|fours?|fives|sixes|[1-6])\\b")
                .matcher(message.toLowerCase());
        while (m.find())
            faces.add(Character.isDigit(m.group().charAt(0)) ? m.group().charAt(0) - '0'
                    : Arrays.asList("on", "tw", "th", "fo", "fi", "si").indexOf(m.group().substring(0, 2)) + 1);
        return faces;
    }

    private void play(boolean animations) throws Exception {
        // The option is switched through its own view so the change goes through the app, then
        // read back to check it took.
        MainActivity activity = StartTest.launch().get();
        GameOptions options = ((YatzyApp) activity.getApplication()).mGameOptions;
        if (options.getChecked(GameOptions.ANIMATIONS) != animations)
            activity.findViewById(R.id.option_animations).performClick();
        assertEquals(animations, options.getChecked(GameOptions.ANIMATIONS));
        StartTest.drawerAction(activity, 1);

        TextView help = activity.findViewById(R.id.help_message);
        View roll = activity.findViewById(R.id.btn_roll);
        String finished = activity.getString(R.string.game_is_finished);
        int wrongTaps = 0, cellTaps = 0;
        // The 100-step cap makes a script that loops end the test, and the assertion after the
        // loop then fails.
        for (int step = 0; step < 100 && !finished.contentEquals(help.getText()); step++) {
            // A second of main-looper time lets the throw animation and any delayed message update
            // finish before the text is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String asked = help.getText().toString();
            // The test has no action for a message mentioning "thrown", so one still shown after
            // the idle fails here rather than falling into the cell branch.
            assertFalse("stopped after a throw", asked.contains("thrown"));
            if (asked.contains("Roll")) {
                roll.performClick();
            } else if (asked.contains("Keep")) {
                Set<Integer> faces = named(asked);
                assertFalse(asked, faces.isEmpty());
                // Every die not showing a named face is tapped and counted. The roll that follows
                // must leave the message unchanged, which shows these taps did not advance the
                // script.
                for (int id : DICE)
                    if (!faces.contains(face(activity.findViewById(id)))) {
                        activity.findViewById(id).performClick();
                        wrongTaps++;
                    }
                roll.performClick();
                assertEquals("a wrong tap moved the script on", asked, help.getText().toString());
                // Only named dice with hidden markers are tapped, so a die already kept is not
                // tapped again.
                for (int i = 0; i < 5; i++)
                    if (faces.contains(face(activity.findViewById(DICE[i])))
                            && !activity.findViewById(FIX[i]).isShown())
                        activity.findViewById(DICE[i]).performClick();
            } else {
                // Any other message asks for a score: exactly one cell must have a click listener,
                // and that cell is tapped.
                List<View> enabled = new ArrayList<>();
                for (int id : CELLS)
                    if (activity.findViewById(id).hasOnClickListeners())
                        enabled.add(activity.findViewById(id));
                assertEquals(asked, 1, enabled.size());
                enabled.get(0).performClick();
                cellTaps++;
            }
            assertNotEquals("the script did not move on", asked, help.getText().toString());
        }
        assertEquals(finished, help.getText().toString());
        // Thirteen taps is one per score cell. wrongTaps > 0 proves that the check against stray
        // die taps ran at least once.
        assertEquals(13, cellTaps);
        assertTrue(wrongTaps > 0);
        List<String> scores = new ArrayList<>();
        for (int id : SCORES)
            scores.add(((TextView) activity.findViewById(id)).getText().toString());
        // ones .. sixes, 3 of a kind, square, full, small, large, yatzy (+100: five sixes), chance
        assertEquals(Arrays.asList("2", "8", "3", "12", "10", "30", "17", "14", "25", "30", "40", "150", "20"), scores);
        assertEquals("35", ((TextView) activity.findViewById(R.id.score_bonus)).getText().toString()); // 65 above
    }
}
