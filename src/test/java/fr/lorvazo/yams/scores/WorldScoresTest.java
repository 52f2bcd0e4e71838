/*
 * Starts an XmlScoresServer on a free port and points Java's HTTP proxy properties at it, so plain
 * HTTP requests made by WorldScores.getWScores reach that server. Each test adds scores dated
 * relative to today and compares the returned fields, joined into one string per score. The @After
 * method stops the server and clears the properties.
 */
package fr.lorvazo.yams.scores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoresserver.XmlScoresServer;

/** WorldScores.getWScores against the XML scores server stand-in, reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class WorldScoresTest {
    private XmlScoresServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        server = new XmlScoresServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * An ISO date such as 2020-01-31, the form the server is given.
     */
    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /**
     * Reformats an ISO date as a short date in the default locale, which is how the test expects
     * WorldScore.when to read.
     */
    private static String shown(String isoDate) throws Exception {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new SimpleDateFormat("yyyy-MM-dd").parse(isoDate));
    }

    /** rank|when|score|who|points|country per score. */
    private static List<String> rows(int type) {
        List<String> rows = new ArrayList<>();
        for (WorldScore w : WorldScores.getWScores(type)) {
            rows.add(w.rank + "|" + w.when + "|" + w.score + "|" + w.who + "|" + w.points + "|" + w.country);
        }
        return rows;
    }

    @Test
    public void dayWeekAndAllListsBestFirst() throws Exception {
        server.add(day(30), "310", "Eve", "5;6", "DE");
        server.add(day(0), "120", "Ann", "1;2", "FR");
        server.add(day(6), "250", "Cid", "3;4", "ES");
        server.add(day(3), "180", "Bob", "2;3", "BE");
        server.add(day(7), "400", "Dan", "4;5", "IT");
        String ann = "|" + shown(day(0)) + "|120|Ann|1;2|FR";
        String bob = "|" + shown(day(3)) + "|180|Bob|2;3|BE";
        String cid = "|" + shown(day(6)) + "|250|Cid|3;4|ES";
        // The day list keeps only today's score. The week list reaches six days back but not
        // seven, so Dan drops out. The full list keeps all five, ranked from 1 by points, highest
        // first.
        assertEquals(List.of("1" + ann), rows(WorldScores.TYPE_DAY));
        assertEquals(List.of("1" + cid, "2" + bob, "3" + ann), rows(WorldScores.TYPE_WEEK));
        assertEquals(List.of("1|" + shown(day(7)) + "|400|Dan|4;5|IT", "2|" + shown(day(30)) + "|310|Eve|5;6|DE",
                "3" + cid, "4" + bob, "5" + ann), rows(WorldScores.TYPE_ALL));
    }

    @Test
    public void parserKeepsNothingFromThePreviousScoreAndFailsWithoutServer() throws Exception {
        // A bad or missing date gives an empty when, and missing name, details or country give
        // empty fields, not those of the row parsed before.
        server.add("not-a-date", "90", "Zed", "1;1", "FR");
        server.add(day(1), "80", null, null, null);
        server.add(null, "70", "Uma", "2;2", null);
        assertEquals(List.of("1||90|Zed|1;1|FR", "2|" + shown(day(1)) + "|80|||", "3||70|Uma|2;2|"),
                rows(WorldScores.TYPE_ALL));
        server.stop();
        // With the server stopped, the request fails and getWScores returns null instead of a
        // list.
        assertNull(WorldScores.getWScores(WorldScores.TYPE_ALL));
    }
}
