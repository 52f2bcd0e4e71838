/*
 * Checks Points' scoring on chosen dice without running a game: Sheet inflates fragment_main,
 * builds five Dice and a Points on it, sets faces, taps a cell and reads the score text. The
 * CELLS, SCORES and DICE arrays are shared with PlayGamesTest. Sheet.clear builds a new Points on
 * the same views and dice, so one Sheet serves many cases.
 */
package fr.lorvazo.yams;

import static fr.lorvazo.yams.Points.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Points' rules on chosen dice: a score sheet whose cells are tapped as in a game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsRulesTest {
    /**
     * play indexes CELLS and SCORES with Points' cell constants, from AS to CHANCE, so this order
     * must match them, with the six upper cells first.
     */
    static final int[] CELLS = {R.id.point_1, R.id.point_2, R.id.point_3, R.id.point_4, R.id.point_5,
            R.id.point_6, R.id.point_brelan, R.id.point_carre, R.id.point_full, R.id.point_petite,
            R.id.point_grande, R.id.point_yams, R.id.point_chance};
    static final int[] SCORES = {R.id.score_1, R.id.score_2, R.id.score_3, R.id.score_4, R.id.score_5,
            R.id.score_6, R.id.score_brelan, R.id.score_carre, R.id.score_full, R.id.score_petite,
            R.id.score_grande, R.id.score_yams, R.id.score_chance, R.id.score_bonus};
    static final int[] DICE = {R.id.dice1, R.id.dice2, R.id.dice3, R.id.dice4, R.id.dice5};
    /**
     * Index of score_bonus, the one entry SCORES has beyond CELLS.
     */
    static final int BONUS = 13;

    /** One player's sheet on fragment_main with its dice, as BaseGame builds it. */
    static class Sheet {
        final MainActivity a;
        final View root;
        final Dice[] dice = new Dice[5];
        Points points;

        Sheet(MainActivity a) {
            this.a = a;
            // Inflated with no parent, the layout is not shown in the activity's window; every
            // view is found through root.
            root = a.getLayoutInflater().inflate(R.layout.fragment_main, null);
            int[] fix = {R.id.fix1, R.id.fix2, R.id.fix3, R.id.fix4, R.id.fix5};
            for (int i = 0; i < 5; i++)
                dice[i] = new Dice(a, root.findViewById(DICE[i]), root.findViewById(fix[i]), i + 1);
            clear();
        }

        /** A blank sheet on the same views. */
        Sheet clear() {
            points = new Points(a, root, dice, true);
            // An empty listener, so a tap scores the cell and nothing further reacts to it.
            points.setOnPointClickListener(cell -> { });
            return this;
        }

        /**
         * Takes at least five faces and uses only the first five.
         */
        void show(int... faces) {
            for (int i = 0; i < 5; i++)
                dice[i].setNewValue(faces[i]);
        }

        int play(int cell, int... faces) {
            show(faces);
            root.findViewById(CELLS[cell]).performClick();
            // Parses the score text; a cell that shows no number makes parseInt throw.
            return Integer.parseInt(text(cell));
        }

        String text(int cell) {
            return ((TextView) root.findViewById(SCORES[cell])).getText().toString();
        }
    }

    @Test
    public void eachCellScoresByItsRule() throws Exception {
        Sheet sheet = new Sheet(StartTest.launch().get());
        // Each row is cell, expected score, then five faces: three 3s give TROIS 9, a brelan or
        // carre scores the sum of all dice (4+4+4+2+6 = 20), and a Yams also counts as a full
        // house.
        int[][] cases = {{TROIS, 9, 3, 3, 5, 3, 1}, {AS, 0, 2, 3, 4, 5, 6}, {BRELAN, 20, 4, 4, 4, 2, 6},
                {BRELAN, 0, 4, 4, 2, 2, 6}, {CARRE, 13, 3, 3, 1, 3, 3}, {CARRE, 0, 3, 3, 3, 1, 1},
                {FULL, 25, 2, 2, 2, 5, 5}, {FULL, 25, 4, 4, 4, 4, 4}, {FULL, 0, 2, 2, 2, 2, 5},
                {PETITE, 30, 1, 2, 3, 4, 4}, {PETITE, 30, 6, 3, 5, 4, 1}, {PETITE, 0, 1, 2, 3, 5, 6},
                {GRANDE, 40, 2, 3, 4, 5, 6}, {GRANDE, 40, 5, 4, 3, 2, 1}, {GRANDE, 0, 1, 2, 3, 4, 6},
                {YAMS, 50, 6, 6, 6, 6, 6}, {YAMS, 0, 6, 6, 6, 6, 5}, {CHANCE, 17, 1, 2, 3, 5, 6}};
        for (int[] c : cases)
            assertEquals(Arrays.toString(c), c[1], sheet.clear().play(c[0], Arrays.copyOfRange(c, 2, 7)));
    }

    @Test
    public void bonusOf35WithTheSixthUpperCellFrom63And100ForEachFurtherYams() throws Exception {
        Sheet sheet = new Sheet(StartTest.launch().get());
        sheet.play(SIX, 6, 6, 6, 6, 6);
        sheet.play(CINQ, 5, 5, 5, 5, 5);
        sheet.play(QUATRE, 4, 4, 4, 4, 1);
        sheet.points.displayBonus();
        // 30 + 25 + 16 = 71 already passes 63, but the bonus stays blank while upper cells remain
        // open.
        assertEquals("", sheet.text(BONUS)); // 71, but three upper cells still open
        for (int cell = AS; cell <= TROIS; cell++)
            sheet.play(cell, 1, 2, 3, 3, 2);
        sheet.points.displayBonus();
        assertEquals(71 + 1 + 4 + 6 + 35, sheet.points.getTotalScore());
        for (int total = 63; total >= 62; total--) {
            sheet.clear();
            for (int f = 1; f <= 6; f++) {
                int other = f % 6 + 1;
                // Three of each face gives exactly 3 × 21 = 63; for 62 the third die of the aces
                // becomes 2, so AS scores 2 instead of 3.
                sheet.play(f - 1, f, f, f == 1 && total == 62 ? other : f, other, other);
            }
            sheet.points.displayBonus();
            assertEquals(total == 63 ? "35" : "0", sheet.text(BONUS));
            assertEquals(total == 63 ? 98 : 62, sheet.points.getTotalScore());
        }

        // Yams 50, then five 2s in DEUX score 10 and add 100 to Yams, giving 150; tapping the
        // played Yams cell again changes nothing, so the total is 160.
        sheet.clear().play(YAMS, 2, 2, 2, 2, 2);
        sheet.play(DEUX, 2, 2, 2, 2, 2);
        sheet.show(3, 3, 3, 3, 3);
        sheet.root.findViewById(CELLS[YAMS]).performClick(); // played: no second score
        assertEquals("150", sheet.text(YAMS));
        assertEquals(160, sheet.points.getTotalScore());
    }
}
