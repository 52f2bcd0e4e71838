/*
 * Shows a screen of cards that each open a store page in the platform's market app through an
 * ACTION_VIEW intent. Cards missing from the layout are simply not wired up.
 */
package fr.lorvazo.yams;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class DiscoverActivity extends AppCompatActivity implements View.OnClickListener {

    public DiscoverActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        CardView cardView = findViewById(R.id.card_view_yatzyio);
        if (cardView != null) {
            cardView.setOnClickListener(this);
        }
        cardView = findViewById(R.id.card_view_xmltv);
        if (cardView != null) {
            cardView.setOnClickListener(this);
        }
        cardView = findViewById(R.id.card_view_arithmetis);
        if (cardView != null) {
            cardView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        String url = null;
        // Each known card id maps to one market URI; a click from any other view returns before an
        // intent is built.
        if (v.getId() == R.id.card_view_xmltv) {
            url = "market://details?id=fr.lorvazo.xmltvprograms";
        } else if (v.getId() == R.id.card_view_arithmetis) {
            url = "market://details?id=fr.lorvazo.arithmetis";
        } else if (v.getId() != R.id.card_view_yatzyio) {
            return;
        } else {
            url = "market://details?id=fr.lorvazo.yatzyio";
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
