/*
 * Fetches a score table as XML over the network and turns it into WorldScore objects in document
 * order. getWScores picks a query suffix from the type and streams the response through a pull
 * parser. It uses tag as a small state machine: a start tag selects which local string receives
 * the following text, a closing score element emits one entry, and every closing tag clears the
 * selection. The call blocks on the network, and any failure yields null rather than a list.
 */
package fr.lorvazo.yams.scores;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WorldScores {
    public static final int TYPE_DAY = 1;
    public static final int TYPE_WEEK = 2;
    public static final int TYPE_ALL = 3;

    private static final int TAG_WHEN = 1;
    private static final int TAG_S = 2;
    private static final int TAG_WHO = 3;
    private static final int TAG_POINTS = 4;
    private static final int TAG_COUNTRY = 5;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public static ArrayList<WorldScore> getWScores(int type) {
        InputStream in = null;
        try {
            ArrayList<WorldScore> scores = new ArrayList<>();
            String infos = "";
            // TYPE_DAY sends no query, and so does any unknown type, so both fetch the same table.
            switch (type) {
                case TYPE_DAY:
                    infos = "";
                    break;
                case TYPE_WEEK:
                    infos = "?week=1";
                    break;
                case TYPE_ALL:
                    infos = "?all=1";
                    break;
            }

            URL url = new URL("http://yams3.scores.example/v6.php" + infos);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            in = url.openStream();
            parser.setInput(in, null);

            // The parser starts at START_DOCUMENT, which matches no case and is simply skipped
            // until next() reaches the first tag.
            int parserEvent = parser.getEventType();

            int tag = 0;
            // Ranks follow the order in which score elements close, so the third one closed gets
            // rank 3.
            int rank = 1;

            String when = "";
            String s = "";
            String who = "";
            String points = "";
            String country = "";

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.compareTo("score") == 0) {
                            // Clearing the fields at each new score stops an entry that lacks a
                            // child from inheriting the previous entry's value.
                            when = "";
                            s = "";
                            who = "";
                            points = "";
                            country = "";
                            tag = 0;
                        } else if (tagName.compareTo("when") == 0) {
                            tag = TAG_WHEN;
                        } else if (tagName.compareTo("s") == 0) {
                            tag = TAG_S;
                        } else if (tagName.compareTo("who") == 0) {
                            tag = TAG_WHO;
                        } else if (tagName.compareTo("points") == 0) {
                            tag = TAG_POINTS;
                        } else if (tagName.compareTo("country") == 0) {
                            tag = TAG_COUNTRY;
                        } else {
                            // Unknown elements clear the selection so their text lands in no
                            // field.
                            tag = 0;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.compareTo("score") == 0) {
                            WorldScore score = new WorldScore(when, s, who, rank++, points, country);
                            scores.add(score);
                        }
                        // Clearing after every closing tag means whitespace between elements,
                        // which arrives as text, is dropped instead of overwriting the field just
                        // read.
                        tag = 0;
                        break;
                    case XmlPullParser.TEXT:
                        String value = parser.getText();
                        switch (tag) {
                            case TAG_WHEN:
                                try {
                                    // Dates arrive as "yyyy-MM-dd" and are reformatted to the
                                    // device's short date style. An unparsable value leaves when
                                    // empty rather than failing the whole parse.
                                    Date dt = sdf.parse(value);
                                    when = dateFormat.format(dt);
                                } catch (Exception e) {
                                    when = "";
                                }
                                break;
                            case TAG_S:
                                s = value;
                                break;
                            case TAG_WHO:
                                who = value;
                                break;
                            case TAG_POINTS:
                                points = value;
                                break;
                            case TAG_COUNTRY:
                                country = value;
                                break;
                        }
                        break;
                }
                parserEvent = parser.next();
            }
            return scores;
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is released whether the parse succeeds or fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
