package fr.lorvazo.yams.settings;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import fr.lorvazo.yams.R;
import fr.lorvazo.yams.helpers.Preferences;

/**
 * Local players settings: for each slot, whether the player is present, and the player's name.
 */
public class PlayersActivity extends AppCompatActivity {
    private final CheckBox[] mPresent = new CheckBox[Preferences.MAX_PLAYERS];
    private final EditText[] mNames = new EditText[Preferences.MAX_PLAYERS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_players);
        LinearLayout players = findViewById(R.id.players);
        // The rows have no ids, so they are filled from Preferences again after a rotation.
        for (int i = 0; i < Preferences.MAX_PLAYERS; i++) {
            LinearLayout row = new LinearLayout(this);
            mPresent[i] = new CheckBox(this);
            mPresent[i].setChecked(Preferences.getPlayerPresent(this, i));
            mNames[i] = new EditText(this);
            mNames[i].setText(Preferences.getPlayerName(this, i));
            row.addView(mPresent[i]);
            row.addView(mNames[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            players.addView(row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < Preferences.MAX_PLAYERS; i++) {
            Preferences.setPlayerPresent(this, i, mPresent[i].isChecked());
            // Only a changed name is stored, so a default name stays a default.
            String name = mNames[i].getText().toString();
            if (!name.equals(Preferences.getPlayerName(this, i)))
                Preferences.setPlayerName(this, i, name);
        }
    }
}
