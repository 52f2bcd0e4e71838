/*
 * Plays whole one-player games on the main activity and checks the scores screen each game starts:
 * the tab and world rank carried by the intent, and the world list rows read back as text. The
 * in-memory FirebaseFirestore is shared by the process, so scores written straight to its "score"
 * collection rank together with the games played. The second test also removes the network, and
 * then clears the signed-in user by reflection, checking that the game passes no world rank in
 * either case.
 */
package fr.lorvazo.yams;

import static fr.lorvazo.yams.PointsRulesTest.CELLS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import fr.lorvazo.yams.scores.DisplayScoreActivity;
import fr.lorvazo.yams.scores.ScoresActivity;

/** World high scores: ranked by the game server stand-in after each game, listed best first. */
@RunWith(RobolectricTestRunner.class)
public class WorldHighScoresTest {
    /**
     * play reads HELPS[i] as the points the current dice would give in CELLS[i], matched by index;
     * an empty text counts as 0.
     */
    private static final int[] HELPS = {R.id.help_1, R.id.help_2, R.id.help_3, R.id.help_4,
            R.id.help_5, R.id.help_6, R.id.help_brelan, R.id.help_carre, R.id.help_full,
            R.id.help_petite, R.id.help_grande, R.id.help_yams, R.id.help_chance};

    private static final int[] SCORES = {R.id.score_1, R.id.score_2, R.id.score_3, R.id.score_4,
            R.id.score_5, R.id.score_6, R.id.score_brelan, R.id.score_carre, R.id.score_full,
            R.id.score_petite, R.id.score_grande, R.id.score_yams, R.id.score_chance};

    /**
     * Advances the main looper's clock by ms and runs the tasks posted for that time, such as the
     * Firestore and sign-in callbacks, which complete on the main thread.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * A one-player game (action 2): each turn, best: three throws with the roll button then the
     * cell whose help shows most; else the first throw and the cell showing least. Returns the total.
     */
    private static int play(MainActivity a, boolean best) {
        StartTest.drawerAction(a, 2);
        idle(2000);
        for (int turn = 0; turn < 13; turn++) {
            // The first throw comes without a tap, so the best play adds two rolls for three
            // throws, and the worst play keeps the first.
            for (int t = 0; best && t < 2; t++) {
                a.findViewById(R.id.btn_roll).performClick();
                idle(1000);
            }
            // pick starts at -1 so the first enabled cell is taken whatever it shows; later cells
            // replace it only when strictly higher (best) or lower, so ties keep the earlier cell.
            // For enabled helps 0, 12, 12, best picks index 1 and worst picks index 0.
            int pick = -1, value = 0;
            for (int i = 0; i < 13; i++) {
                String help = ((TextView) a.findViewById(HELPS[i])).getText().toString();
                int v = help.isEmpty() ? 0 : Integer.parseInt(help);
                if (a.findViewById(CELLS[i]).hasOnClickListeners() && (pick < 0 || (best ? v > value : v < value))) {
                    pick = i;
                    value = v;
                }
            }
            // One cell is filled per turn, so thirteen turns complete the sheet; if no cell were
            // enabled, pick would stay -1 and the array access would throw.
            a.findViewById(CELLS[pick]).performClick();
            idle(2000);
        }
        return Integer.parseInt(((TextView) a.findViewById(R.id.total_score)).getText().toString());
    }

    /** The screen the game opened, started with its intent; checks the tab and the rank given. */
    private static ScoresActivity scores(Activity from, int page, int worldRank) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // the next activity started from that activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ScoresActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getIntExtra(ScoresActivity.EXTRA_INITIAL_PAGE, -1));
        // A rank of -1, the default, means the intent carries no such extra.
        assertEquals(worldRank, intent.getIntExtra(ScoresActivity.EXTRA_ALL_RANK, -1));
        // The intent is only recorded, not started, so the screen is built from it here.
        ScoresActivity screen = Robolectric.buildActivity(ScoresActivity.class, intent).setup().get();
        idle(100);
        return screen;
    }

    private static RecyclerView worldList(ScoresActivity screen) {
        // Each pager fragment holds a recyclerView; the world list is the one whose adapter is a
        // WorldAdapter.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            RecyclerView list = f.getView().findViewById(R.id.recyclerView);
            if (list.getAdapter() instanceof ScoresActivity.ScoresFragment.WorldAdapter)
                return list;
        }
        throw new AssertionError("no world list");
    }

    /** "rank name score flag", then " *" when highlighted; the row has a date. */
    private static String row(RecyclerView list, int i) {
        View v = list.getChildAt(i);
        assertTrue(((TextView) v.findViewById(R.id.when)).getText().length() > 0);
        // The flag is reported by its resource entry name, such as flag_unknown, and a row counts
        // as highlighted when its background colour equals score_item_hilit.
        int flag = shadowOf(((ImageView) v.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId();
        return ((TextView) v.findViewById(R.id.rank)).getText() + " " + ((TextView) v.findViewById(R.id.who)).getText()
                + " " + ((TextView) v.findViewById(R.id.score)).getText() + " " + v.getResources().getResourceEntryName(flag)
                + (((ColorDrawable) v.getBackground()).getColor() == v.getContext().getColor(R.color.score_item_hilit) ? " *" : "");
    }

    @Test
    public void eachGameOpensTheWorldTabOnItsRank() throws Exception {
        MainActivity main = StartTest.launch().get();
        int first = play(main, false);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.et)).setText("Ann");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        ScoresActivity screen = scores(main, ScoresActivity.HIGHSCORES_TAB_NET_ALL, 1);
        RecyclerView list = worldList(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1 Ann " + first + " flag_unknown *", row(list, 0));

        // No name dialog is answered this time, yet the row still shows Ann. The best play must
        // outscore the worst, since the new game is expected at rank 1.
        int second = play(main, true);
        screen = scores(main, ScoresActivity.HIGHSCORES_TAB_NET_ALL, 1);
        list = worldList(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1 Ann " + second + " flag_unknown *", row(list, 0));
        assertEquals("2 Ann " + first + " flag_unknown", row(list, 1));

        // Tapping a world row opens its score sheet. The title reads "points - name", and each
        // cell must match the main board, which still shows the second game.
        list.getChildAt(0).performClick();
        Intent sheet = shadowOf(screen).getNextStartedActivity();
        DisplayScoreActivity display = Robolectric.buildActivity(DisplayScoreActivity.class, sheet).setup().get();
        assertEquals(second + " - Ann", display.getSupportActionBar().getTitle());
        for (int cell : SCORES)
            assertEquals(((TextView) main.findViewById(cell)).getText(), ((TextView) display.findViewById(cell)).getText().toString());
    }

    @Test
    public void equalScoresGetConsecutiveRanksAndOfflineOrSignedOutGamesOnlyALocalRank() throws Exception {
        MainActivity main = StartTest.launch().get();
        String[] names = {"Bea", "Cid", "Dan"};
        int[] points = {120, 200, 120};
        // Three scores are written straight to the "score" collection under other uids, each with
        // a details string of 14 fields.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> score = new HashMap<>();
            score.put("uid", "u" + i);
            score.put("name", names[i]);
            score.put("points", points[i]);
            score.put("details", "1;2;3;4;5;6;7;8;9;10;11;12;13;0");
            score.put("country", "FR");
            FirebaseFirestore.getInstance().collection("score").add(score);
        }
        idle(100);
        // Drawer action 5 opens the scores with no game behind them, so the intent has the local
        // tab and no world rank (-1).
        StartTest.drawerAction(main, 5);
        ScoresActivity screen = scores(main, ScoresActivity.HIGHSCORES_TAB_LOCAL, -1);
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(ScoresActivity.HIGHSCORES_TAB_NET_ALL);
        idle(100);
        RecyclerView list = worldList(screen);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("1 Cid 200 flag_unknown", row(list, 0));
        // Bea and Dan both have 120 but get ranks 2 and 3 rather than sharing a rank, with Bea,
        // written first, expected ahead.
        assertEquals("2 Bea 120 flag_unknown", row(list, 1));
        assertEquals("3 Dan 120 flag_unknown", row(list, 2));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network means offline.
        shadowOf(network).setActiveNetworkInfo(null);
        play(main, false);
        // The negative button closes the name dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScoresActivity.HIGHSCORES_TAB_LOCAL, intent.getIntExtra(ScoresActivity.EXTRA_INITIAL_PAGE, -1));
        // This is the first game saved locally in this test, hence local rank 1.
        assertEquals(1, intent.getIntExtra(ScoresActivity.EXTRA_LOCAL_RANK, -1));
        assertEquals(-1, intent.getIntExtra(ScoresActivity.EXTRA_ALL_RANK, -1));

        // Online, but the anonymous sign-in has not come through
        shadowOf(network).setActiveNetworkInfo(online);
        // The sign-in's private user field is cleared, so getCurrentUser returns null while the
        // network is back.
        Field user = FirebaseAuth.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        play(main, false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScoresActivity.HIGHSCORES_TAB_LOCAL, intent.getIntExtra(ScoresActivity.EXTRA_INITIAL_PAGE, -1));
        assertEquals(-1, intent.getIntExtra(ScoresActivity.EXTRA_ALL_RANK, -1));
        // The progress bar must end hidden even though no world rank comes back.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
    }
}
