/*
 * Carries one score row as a Serializable value so it can travel in an intent extra; adapters and
 * DisplayScoreActivity read its package-private fields directly.
 */
package fr.lorvazo.yams.scores;

import java.io.Serializable;

public class WorldScore implements Serializable {

    String country;
    String points;
    int rank;
    String when;
    String score;
    String who;

    WorldScore(String when, String score, String who, int rank, String points, String country) {
        this.when = when;
        this.score = score;
        this.who = who;
        this.rank = rank;
        this.points = points;
        this.country = country;
    }
}
