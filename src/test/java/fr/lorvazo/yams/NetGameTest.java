/*
 * Robolectric tests run network games between several MainActivity instances in one process,
 * sharing Firestore documents in the collection "game" and a Firebase Messaging topic. Views are
 * found by name through getIdentifier. A snapshot listener copies the game document into the
 * static map game, so each turn can be checked against the throws left, the dice and the scores
 * the document holds. rule() recomputes a cell's score from the dice shown, and the tests compare
 * it with what both screens display. One test writes turn documents by hand to check how a
 * watching player follows another player's turn and the end of the game.
 */
package fr.lorvazo.yams;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import fr.lorvazo.yams.helpers.Preferences;

@RunWith(RobolectricTestRunner.class)
public class NetGameTest {
    /**
     * A picture's index in this list plus one is the face it shows.
     */
    static final List<Integer> FACES = Arrays.asList(R.drawable.de1, R.drawable.de2, R.drawable.de3,
            R.drawable.de4, R.drawable.de5, R.drawable.de6);
    /**
     * View id suffixes of the 13 cells in cell order, used as point_<cell> and score_<cell>.
     */
    static final String[] CELLS = "1 2 3 4 5 6 brelan carre full petite grande yams chance".split(" ");
    /**
     * Written by the listener that watch() adds, on the main looper, so it is current only after
     * an idle.
     */
    static Map<String, Object> game;

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    static String text(Activity a, String id) {
        View v = view(a, id);
        // A hidden view reads as empty, the same as a cell with no score shown.
        return v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    static String title(MainActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    /** The faces the five dice show. */
    static List<Long> shown(Activity a) {
        List<Long> faces = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            Drawable d = view(a, "dice" + i).getBackground();
            // An animated die is read from the frame it currently shows.
            if (d instanceof AnimationDrawable) d = d.getCurrent();
            // indexOf gives -1 for a picture not in FACES, so such a die reads as 0.
            faces.add(FACES.indexOf(shadowOf(d).getCreatedFromResId()) + 1L);
        }
        return faces;
    }

    /** Whether a tap on any of those views is taken. */
    static boolean takes(Activity a, String... ids) {
        boolean any = false;
        // True when at least one of the views has a click listener; a view without one ignores
        // taps.
        for (String id : ids) any |= view(a, id).hasOnClickListeners();
        return any;
    }

    static final String[] DICE = {"dice1", "dice2", "dice3", "dice4", "dice5"};

    static void watch(String code) {
        // The listener stays registered for the rest of the run and follows every change to the
        // document.
        FirebaseFirestore.getInstance().collection("game").document(code)
                .addSnapshotListener((doc, e) -> game = doc.getData());
    }

    static View row(RecyclerView list, String text) {
        // Only attached children are searched; the result is null when no row shows the text.
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.textview_items)).getText().toString().equals(text))
                return list.getChildAt(i);
        return null;
    }

    static void tap(View v) {
        v.performClick();
        idle(100);
    }

    /** The score of a cell by the rules of Yatzy. */
    static long rule(int cell, List<Long> dice) {
        // n counts each face, most is the largest count, and pair is set when some face shows
        // exactly twice.
        int[] n = new int[7];
        int sum = 0, most = 0, run = 0, best = 0;
        boolean pair = false;
        for (long d : dice) { n[(int) d]++; sum += d; }
        for (int f = 1; f <= 6; f++) {
            most = Math.max(most, n[f]);
            pair |= n[f] == 2;
            // run counts consecutive faces present and drops to 0 at a missing face: 2, 3, 4, 5, 5
            // gives best 4, so the small straight scores 30 and the fives cell (4) scores 10.
            best = Math.max(best, run = n[f] > 0 ? run + 1 : 0);
        }
        switch (cell) {
            case Points.BRELAN: return most >= 3 ? sum : 0;
            case Points.CARRE: return most >= 4 ? sum : 0;
            // Five of a kind also counts as a full: 5, 5, 5, 5, 5 gives most 5 and 25 points, as
            // does 3, 3, 5, 5, 5.
            case Points.FULL: return most == 5 || most == 3 && pair ? 25 : 0;
            case Points.PETITE: return best >= 4 ? 30 : 0;
            case Points.GRANDE: return best == 5 ? 40 : 0;
            case Points.YAMS: return most == 5 ? 50 : 0;
            case Points.CHANCE: return sum;
            default: return (long) n[cell + 1] * (cell + 1);
        }
    }

    @SuppressWarnings("unchecked")
    static boolean subscribed() throws Exception {
        // FirebaseMessaging's private topics set is read by reflection; the result tells whether
        // "netgame" is in it.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return ((Set<String>) topics.get(FirebaseMessaging.getInstance())).contains("netgame");
    }

    @Test
    public void twoPlayersJoinPlayAWholeNetworkGameAndEndHome() throws Exception {
        // The controller is kept so that the host can be recreated in the middle of the game.
        ActivityController<MainActivity> hostController = StartTest.launch();
        MainActivity host = hostController.get();
        Preferences.setPlayerName(host, 0, "Alice");
        StartTest.drawerAction(host, 4);
        host.findViewById(R.id.btn_start_mine).performClick();
        idle(100);
        // Preferences are shared by every activity here, so the name is changed to Bob before the
        // guest opens its join screen.
        Preferences.setPlayerName(host, 0, "Bob");
        MainActivity guest = StartTest.launch().get();
        StartTest.drawerAction(guest, 4);

        // Ticking the option subscribes to the netgame topic.
        view(guest, "receive_notification_option").performClick();
        idle(100);
        assertTrue(subscribed());
        RecyclerView games = guest.findViewById(R.id.games), players = host.findViewById(R.id.players);
        // The first tap joins Alice's game: a spinner shows on the row and the host lists one
        // player. The second tap leaves, and the third joins again.
        tap(row(games, "Alice"));
        assertEquals(View.VISIBLE, row(games, "Alice").findViewById(R.id.progress).getVisibility());
        assertEquals(1, players.getChildCount());
        tap(row(games, "Alice"));
        assertEquals(0, players.getChildCount());
        tap(row(games, "Alice"));
        // Play stays disabled until the host ticks a player.
        assertFalse(host.findViewById(R.id.btn_play).isEnabled());
        players.getChildAt(0).findViewById(R.id.checked).performClick();
        idle(100);
        host.findViewById(R.id.btn_play).performClick();
        idle(1000);
        // The code comes from the host's NetGame arguments, so the test watches the same document
        // as both screens.
        watch(((NetGame) host.getSupportFragmentManager().findFragmentById(R.id.container))
                .getArguments().getString("game_code"));
        idle(100);

        long[][] sheets = new long[2][13];
        // Twenty-six turns alternate host and guest; turn t plays cell t / 2, so both players fill
        // cells in the same order.
        for (int t = 0; t < 26; t++) {
            int p = t % 2;
            MainActivity me = p == 0 ? host : guest, other = p == 0 ? guest : host;
            String name = p == 0 ? "Alice" : "Bob";
            assertEquals(name + " it's your turn", title(me));
            assertEquals(name + " is playing", title(other));
            assertTrue(takes(me, DICE));
            assertFalse(takes(other, DICE) || takes(other, "point_chance", "point_" + CELLS[t / 2]));
            assertFalse(other.findViewById(R.id.btn_roll).isEnabled() || other.findViewById(R.id.swipe).isEnabled());
            // t % 3 extra throws this turn, none, one or two, after the first one.
            for (int r = 0; r < t % 3; r++) {
                List<Long> before = shown(me);
                // Die 1 is kept on the first extra throw, so its face must stay.
                if (r == 0) view(me, "dice1").performClick();
                me.findViewById(R.id.btn_roll).performClick();
                idle(500);
                // shots holds the throws left: 1 after the first roll and 0 after the second.
                assertEquals(1L - r, game.get("shots"));
                assertEquals(before.get(0), shown(me).get(0));
                assertEquals(game.get("die"), shown(me));
                assertEquals(game.get("die"), shown(other));
            }
            if (t == 4) {
                // Recreating the host in its own turn must bring back the same turn and dice from
                // the document.
                hostController.recreate();
                me = host = hostController.get();
                idle(1000);
                assertEquals("Alice it's your turn", title(host));
                assertEquals(game.get("die"), shown(host));
            }
            // After the third throw the dice stay as they are
            assertEquals(t % 3 < 2, takes(me, DICE) && me.findViewById(R.id.btn_roll).isEnabled());
            int cell = t / 2;
            long score = rule(cell, shown(me));
            sheets[p][cell] = score;
            view(me, "point_" + CELLS[cell]).performClick();
            idle(100);
            // The last cell ends the game, so there is no next sheet to check.
            if (t == 25) break;
            assertEquals("" + score, text(me, "score_" + CELLS[cell]));
            assertEquals("" + score, text(other, "score_" + CELLS[cell]));
            // The 2500 ms let the screens pass to the next player's sheet.
            idle(2500);
            // other plays next, and its total covers the cells it has played. After the host plays
            // cell c, the guest has played cells 0 to c - 1; after the guest plays it, the host
            // has played 0 to c. The bonus of 35 joins at cell 5 when the upper cells reach 63.
            long total = 0;
            for (int c = 0; c < cell + p; c++)
                total += sheets[1 - p][c] + (c == 5 && total + sheets[1 - p][c] >= 63 ? 35 : 0);
            assertEquals("" + total, ((TextView) other.findViewById(R.id.total_score)).getText().toString());
            // me now shows the next player's sheet: the host sees the guest's cell still empty,
            // and the guest sees the host's score in the same cell.
            assertEquals(p == 0 ? "" : "" + sheets[0][cell], text(me, "score_" + CELLS[cell]));
        }
        idle(1000);
        // After the last cell both players are sent home, and the game-finished toast is shown.
        assertEquals(guest.getString(R.string.game_is_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(guest.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        StartTest.drawerAction(guest, 4);
        // The notification choice is still ticked when the join screen opens again, and unticking
        // it unsubscribes.
        assertTrue(((CheckBox) view(guest, "receive_notification_option")).isChecked());
        view(guest, "receive_notification_option").performClick();
        idle(100);
        assertFalse(subscribed());
    }

    static List<Long> dice(long... faces) {
        List<Long> list = new ArrayList<>();
        for (long f : faces) list.add(f);
        return list;
    }

    /** 13 cells, -1 but for the (cell, score) pairs given. */
    static List<Long> sheet(long... played) {
        List<Long> cells = new ArrayList<>(Collections.nCopies(13, -1L));
        // Pairs of cell and score fill the sheet: sheet(12, 12) gives 12 in chance and -1
        // everywhere else.
        for (int i = 0; i < played.length; i += 2) cells.set((int) played[i], played[i + 1]);
        return cells;
    }

    /**
     * A turn document as the watcher reads it: who plays, the throws left, the five dice, the
     * player's sheet and, when given, the sheet of the player before.
     */
    static Map<String, Object> turn(String player, long shots, List<Long> die, List<Long> scores, List<Long> previous) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("player", player);
        doc.put("shots", shots);
        doc.put("die", die);
        doc.put("scores", scores);
        if (previous != null) doc.put("previousScores", previous);
        return doc;
    }

    @Test
    public void netGameFollowsFirstThrowsThirdThrowAndTheEndDocument() throws Exception {
        MainActivity a = StartTest.launch().get();
        a.findViewById(R.id.option_animations).performClick(); // dice thrown without animation
        DocumentReference ref = FirebaseFirestore.getInstance().collection("game").document("branches");
        // The document exists before Alice starts watching: Bob plays with 2 throws left, that is
        // after his first throw, and has 12 in chance.
        ref.set(turn("Bob", 2, dice(1, 2, 3, 4, 5), sheet(12, 12), null));
        a.startNetGame("branches", "Alice");
        idle(1000);
        // First throw, no sheet before: Bob's sheet at once, closed to Alice as the dice and roll
        assertEquals("Bob is playing", title(a));
        assertEquals(dice(1, 2, 3, 4, 5), shown(a));
        assertEquals("12", text(a, "score_chance"));
        assertFalse(takes(a, DICE) || takes(a, "point_2") || a.findViewById(R.id.btn_roll).isEnabled());
        // Alice's first throw: Bob's sheet as he left it, then hers, open once it is back
        ref.set(turn("Alice", 2, dice(2, 2, 5, 5, 5), sheet(0, 3, 8, 25), sheet(11, 50, 12, 12)));
        idle(100);
        assertEquals("Alice it's your turn", title(a));
        // For 2500 ms the screen keeps Bob's previous sheet, with yams 50, and the cells stay
        // closed.
        assertEquals("50", text(a, "score_yams"));
        assertFalse(takes(a, "point_2"));
        idle(2500);
        assertEquals("", text(a, "score_yams"));
        // Then Alice's own sheet shows: 3 in twos and 25 in full make the 28 total; full is
        // played, so only the open cells take taps.
        assertEquals("25", text(a, "score_full"));
        assertEquals("28", ((TextView) a.findViewById(R.id.total_score)).getText().toString());
        assertTrue(takes(a, "point_2") && !takes(a, "point_full") && takes(a, DICE));
        // Third throw: the dice and the roll are locked, the cells stay open
        ref.set(turn("Alice", 0, dice(6, 6, 5, 5, 5), sheet(0, 3, 8, 25), null));
        idle(1000);
        assertEquals(dice(6, 6, 5, 5, 5), shown(a));
        assertFalse(takes(a, DICE) || a.findViewById(R.id.btn_roll).isEnabled());
        assertTrue(takes(a, "point_2"));
        // The end document
        Map<String, Object> end = new HashMap<>();
        // The end flag alone, with the last sheet, sends the player home with the finished toast.
        end.put("end", true);
        end.put("previousScores", sheet(0, 3, 8, 25));
        ref.set(end);
        idle(100);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(a.getString(R.string.game_is_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHostKeepsOneGameOnRotationAndCancelsItBackToTheList() throws Exception {
        ActivityController<MainActivity> controller = StartTest.launch();
        Preferences.setPlayerName(controller.get(), 0, "Carol");
        StartTest.drawerAction(controller.get(), 4);
        tap(controller.get().findViewById(R.id.btn_start_mine));
        // The host's waiting game survives recreation: the guest joins it afterwards, and the host
        // lists one player.
        controller.recreate();
        idle(100);
        Preferences.setPlayerName(controller.get(), 0, "Dan");
        MainActivity guest = StartTest.launch().get();
        StartTest.drawerAction(guest, 4);
        RecyclerView games = guest.findViewById(R.id.games);
        tap(row(games, "Carol"));
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.players)).getChildCount());
        // Cancel takes the host back to the join screen and removes the game from the guest's
        // list.
        tap(controller.get().findViewById(R.id.btn_cancel));
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof JoinFragment);
        assertNull(row(games, "Carol"));
    }

    static void background(ActivityController<MainActivity> controller) {
        // Pause and stop, then restart, start and resume, as when the app goes to the background
        // and comes back.
        controller.pause().stop();
        idle(100);
        controller.restart().start().resume();
        idle(100);
    }

    @Test
    public void aLeavingGuestStaysOutAndTheOthersKeepWatchingAfterTheBackground() throws Exception {
        ActivityController<MainActivity> host = StartTest.launch(), gus = StartTest.launch();
        MainActivity finn = StartTest.launch().get();
        Preferences.setPlayerName(host.get(), 0, "Eve");
        StartTest.drawerAction(host.get(), 4);
        tap(host.get().findViewById(R.id.btn_start_mine));
        // The host passes through the background before anyone joins, and its game stays listed.
        background(host);
        Preferences.setPlayerName(finn, 0, "Finn");
        StartTest.drawerAction(finn, 4);
        tap(row(finn.findViewById(R.id.games), "Eve"));
        // Finn joins and leaves again before the game starts.
        tap(row(finn.findViewById(R.id.games), "Eve"));
        Preferences.setPlayerName(gus.get(), 0, "Gus");
        StartTest.drawerAction(gus.get(), 4);
        tap(row(gus.get().findViewById(R.id.games), "Eve"));
        // Gus joins and then passes through the background; he is the only listed player, and the
        // host ticks him.
        background(gus);
        RecyclerView players = host.get().findViewById(R.id.players);
        assertEquals(1, players.getChildCount());
        players.getChildAt(0).findViewById(R.id.checked).performClick();
        idle(100);
        host.get().findViewById(R.id.btn_play).performClick();
        idle(1000);
        // Gus is taken into the game after his background pass, and Finn, who left, stays on the
        // join screen.
        assertTrue(gus.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof NetGame);
        assertTrue(finn.getSupportFragmentManager().findFragmentById(R.id.container) instanceof JoinFragment);
    }
}
