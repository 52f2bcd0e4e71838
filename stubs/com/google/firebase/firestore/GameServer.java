// Stand-in for the game's server (Cloud Functions in the real app): the Firestore stand-in runs it
// on the main thread after each client write. It ranks the scores added and plays network games.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import fr.lorvazo.yams.Points;

@SuppressWarnings("unchecked")
final class GameServer {
    private static final int CELLS = 13;
    private final FirebaseFirestore db;
    private final Random random = new Random();

    GameServer(FirebaseFirestore db) {
        this.db = db;
    }

    /** What the client wrote (not the merged document) at path. */
    void onWrite(String path, Map<String, Object> written) {
        String[] at = path.split("/");
        if (at.length == 2 && at[0].equals("score")) {
            scoreAdded(path, written);
        } else if (at.length == 4 && at[0].equals("game") && at[2].equals("players")
                && Boolean.TRUE.equals(written.get("start"))) {
            start("game/" + at[1], at[3]);
        } else if (at.length == 4 && at[0].equals("game") && at[2].equals("gamers")) {
            play("game/" + at[1], at[3], written);
        }
    }

    /**
     * The score joins the entries of the "point" document of its value, and gets its rank: its
     * place in the world list (ScoresActivity: 100 "point" documents by score descending, entries
     * in order), 0 when it falls outside.
     */
    private void scoreAdded(String path, Map<String, Object> score) {
        long points = (Long) score.get("points");
        String pointPath = "point/" + points;
        Map<String, Object> point = db.read(pointPath);
        List<Object> entries = point == null ? new ArrayList<>() : (List<Object>) point.get("scoresIds");
        Map<String, Object> entry = new HashMap<>();
        entry.put("time", Timestamp.now());
        entry.put("name", score.get("name"));
        entry.put("details", score.get("details"));
        entry.put("country", score.get("country"));
        entries.add(entry);
        Map<String, Object> doc = new HashMap<>();
        doc.put("score", points);
        doc.put("scoresIds", entries);
        db.write(pointPath, doc, false, false);

        long rank = 0;
        long place = 0;
        for (QueryDocumentSnapshot d : db.collection("point").orderBy("score", Query.Direction.DESCENDING).limit(100).run()) {
            place += ((List<Object>) d.data.get("scoresIds")).size();
            if (d.getId().equals(String.valueOf(points))) {
                rank = place; // the new entry is the last of its document
                break;
            }
        }
        db.write(path, Collections.singletonMap("rank", rank), true, false);
    }

    /** The host's {start: true}: the game closes with the host then the selected players. */
    private void start(String gamePath, String host) {
        Map<String, Object> game = db.read(gamePath);
        List<Object> players = new ArrayList<>();
        players.add(host);
        for (QueryDocumentSnapshot d : db.collection(gamePath + "/players").whereEqualTo("selected", true).run()) {
            players.add(d.getId());
        }
        // Each player's 13 cells, -1 = not played
        Map<String, Object> sheets = new HashMap<>();
        for (Object player : players) {
            sheets.put((String) player, Collections.nCopies(CELLS, -1L));
        }
        game.put("open", false);
        game.put("players", players);
        game.put("sheets", sheets);
        turn(gamePath, game, host);
    }

    /** A player's turn begins: five new dice, two throws left, the player's cells. */
    private void turn(String gamePath, Map<String, Object> game, String player) {
        List<Object> die = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            die.add(roll());
        }
        game.put("die", die);
        game.put("shots", 2L);
        game.put("player", player);
        game.put("scores", ((Map<String, Object>) game.get("sheets")).get(player));
        db.write(gamePath, game, false, false);
    }

    /** {replay: [die indexes]} or {select: cell} from the player whose turn it is. */
    private void play(String gamePath, String name, Map<String, Object> request) {
        Map<String, Object> game = db.read(gamePath);
        if (!name.equals(game.get("player"))) {
            return;
        }
        List<Object> die = (List<Object>) game.get("die");
        long shots = (Long) game.get("shots");
        if (request.get("select") instanceof Long) {
            int cell = ((Long) request.get("select")).intValue();
            Map<String, Object> sheets = (Map<String, Object>) game.get("sheets");
            List<Object> cells = (List<Object>) sheets.get(name);
            if ((Long) cells.get(cell) >= 0) {
                return;
            }
            cells.set(cell, (long) points(die, cell));
            game.put("previousScores", cells);
            List<Object> players = (List<Object>) game.get("players");
            int me = players.indexOf(name);
            for (int i = 1; i <= players.size(); i++) {
                String next = (String) players.get((me + i) % players.size());
                if (((List<Object>) sheets.get(next)).contains(-1L)) {
                    turn(gamePath, game, next);
                    return;
                }
            }
            game.remove("shots");
            game.remove("player");
            game.remove("die");
            game.put("scores", cells);
            game.put("end", true);
            db.write(gamePath, game, false, false);
        } else if (request.get("replay") instanceof List && shots > 0) {
            for (Object index : (List<Object>) request.get("replay")) {
                die.set(((Long) index).intValue(), roll());
            }
            game.put("shots", shots - 1);
            db.write(gamePath, game, false, false);
        }
    }

    private long roll() {
        return 1 + random.nextInt(6);
    }

    /** The cell's score by the game's rules (Points.YamsPoint.calculePoints, tied to the views there). */
    static int points(List<Object> die, int cell) {
        int[] count = new int[7];
        int sum = 0;
        for (Object d : die) {
            count[((Long) d).intValue()]++;
            sum += (Long) d;
        }
        int most = 0;
        boolean pair = false;
        for (int face = 1; face <= 6; face++) {
            most = Math.max(most, count[face]);
            pair |= count[face] == 2;
        }
        switch (cell) {
            case Points.BRELAN:
                return most >= 3 ? sum : 0;
            case Points.CARRE:
                return most >= 4 ? sum : 0;
            case Points.FULL:
                return most == 5 || (most == 3 && pair) ? 25 : 0;
            case Points.PETITE:
                return run(count, 4) ? 30 : 0;
            case Points.GRANDE:
                return run(count, 5) ? 40 : 0;
            case Points.YAMS:
                return most == 5 ? 50 : 0;
            case Points.CHANCE:
                return sum;
            default: // AS to SIX: the dice showing that face
                return count[cell + 1] * (cell + 1);
        }
    }

    /** Whether the dice hold length faces in a row. */
    private static boolean run(int[] count, int length) {
        for (int first = 1; first + length <= 7; first++) {
            boolean all = true;
            for (int face = first; face < first + length; face++) {
                all &= count[face] > 0;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
