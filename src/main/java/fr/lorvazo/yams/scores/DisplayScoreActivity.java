/*
 * Shows the per-category breakdown of one score handed over by the score lists, reusing the main
 * layout. A world entry arrives under the "score" extra with its date already formatted. A local
 * entry arrives under "localscore" with a stored date that is reformatted here. Both put score and
 * player in the action bar and spread their semicolon-separated fields over the views listed in
 * resources.
 */
package fr.lorvazo.yams.scores;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.lorvazo.yams.R;
import fr.lorvazo.yams.helpers.DbScore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayScoreActivity extends AppCompatActivity {

    /**
     * Field i of the split score string goes to the view at index i, so the first field lands in
     * score_1 and the fourteenth in score_bonus. The string must hold at least as many fields as
     * this array has entries, or indexing mypoints throws.
     */
    private static final int[] resources = new int[]{
            R.id.score_1,
            R.id.score_2,
            R.id.score_3,
            R.id.score_4,
            R.id.score_5,
            R.id.score_6,
            R.id.score_brelan,
            R.id.score_carre,
            R.id.score_full,
            R.id.score_petite,
            R.id.score_grande,
            R.id.score_yams,
            R.id.score_chance,
            R.id.score_bonus};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.fragment_main);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        if (swipeRefreshLayout != null) {
            // The reused layout carries a swipe-refresh container, and there is nothing to reload
            // on a fixed score, so the pull gesture is turned off.
            swipeRefreshLayout.setEnabled(false);
        }

        Intent intent = getIntent();
        // "score" is checked first, so an intent carrying both extras shows the world entry.
        if (intent != null && intent.hasExtra("score")) {
            WorldScore score = (WorldScore) intent.getSerializableExtra("score");
            if (score != null) {

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(score.score + " - " + score.who);
                    actionBar.setSubtitle(score.when);
                }

                String[] mypoints = score.points.split(";");
                for (int i = 0; i < resources.length; i++) {
                    TextView textView = findViewById(resources[i]);
                    // Views absent from the inflated layout are skipped rather than failing.
                    if (textView != null) {
                        textView.setText(mypoints[i]);
                    }
                }
            }
        }  else if (intent != null && intent.hasExtra("localscore")) {
            DbScore score = (DbScore) intent.getSerializableExtra("localscore");
            if (score != null) {
                // Local dates are stored as "yyyy-MM-dd HH:mm" and shown in the device's short
                // date-time style. A value that does not parse leaves the subtitle empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
                String when;
                try {
                    Date dt = sdf.parse(score.when);
                    when = dateFormat.format(dt);
                } catch (Exception e) {
                    when = "";
                }

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(score.score + " - " + score.who);
                    actionBar.setSubtitle(when);
                }

                String[] mypoints = score.details.split(";");
                for (int i = 0; i < resources.length; i++) {
                    TextView textView = findViewById(resources[i]);
                    if (textView != null) {
                        textView.setText(mypoints[i]);
                    }
                }
            }
        }
    }
}
