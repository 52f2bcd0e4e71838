/*
 * Serializable value for one saved score as getScores builds it: the score is held as text, and
 * rank is its one-based position at read time.
 */
package fr.lorvazo.yams.helpers;

import java.io.Serializable;

public class DbScore implements Serializable {
    public String when;
    public String score;
    public int rank;
    public String details;
    public String who;

    DbScore(String when, String score, int rank, String details, String who) {
        this.when = when;
        this.score = score;
        this.rank = rank;
        this.details = details;
        this.who = who;
    }
}
