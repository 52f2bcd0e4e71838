/*
 * Keeps one player's Yams score sheet: thirteen scoring cells and an upper-section bonus, each
 * bound to its views in a root layout. Whenever a cell is clicked, help is shown or a popup is
 * checked, the current dice values are copied into a Des, and YamsPoint.calculePoints scores that
 * copy for the cell's position. A click either records the score locally, when mComputePoints is
 * true, or shows a waiting marker, and in both cases reports the cell position to the
 * OnPointClickListener. State is written to and read from a Bundle under keys built from a name
 * prefix and a player index. restore only sets fields, so redisplay must follow it to repaint the
 * views. The achievement counters are shared across all cell clicks of one game.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;

import fr.lorvazo.yams.helpers.RobotoFont;

public class Points {
    private Context mContext;
    /**
     * Indexed by the position constants AS..CHANCE. Callers read mPlayed and mScore directly and
     * push remote scores through setFixedScore.
     */
    public YamsPoint[] mPoints;
    public Bonus mBonus;
    /**
     * Stays null until setOnPointClickListener is called. onClick calls it without a null check,
     * so it must be set before any cell can be clicked.
     */
    private OnPointClickListener mClickListener;

    /**
     * nYams, nLarge and nRightCombination are counters for achievements. They only advance inside
     * calculeReussites, and saveState and restore carry them per player.
     */
    private int nYams = 0;
    private int nLarge = 0;
    private int nRightCombination = 0;

    /**
     * When true, a click scores the cell from the dice right away. When false, the cell shows a
     * waiting marker and its score is expected later through setFixedScore.
     */
    private Boolean mComputePoints;

    private Dice[] mDice;
    /**
     * Stays null when the context is null. displayHelp, clearHelp, displayPopup, onClick and the
     * not-all-played branch of displayBonus all read it.
     */
    private GameOptions mGameOptions = null;
    private SoundEffects mSoundEffects;

    /**
     * Positions 0 to 5 are the upper section, where position + 1 is the face value. 6 to 12 are
     * the combinations. Range checks such as <= SIX, >= BRELAN and < CHANCE depend on this order.
     */
    public static final int AS = 0;
    public static final int DEUX = 1;
    public static final int TROIS = 2;
    public static final int QUATRE = 3;
    public static final int CINQ = 4;
    public static final int SIX = 5;
    public static final int BRELAN = 6;
    public static final int CARRE = 7;
    public static final int FULL = 8;
    public static final int PETITE = 9;
    public static final int GRANDE = 10;
    public static final int YAMS = 11;
    public static final int CHANCE = 12;

    /**
     * Face icons indexed by upper position 0 to 5. setPlayed uses blue for unplayed cells, green
     * for played cells that reached three of the face, and orange otherwise.
     */
    private static final int[] dpBlue = new int[]{
            R.drawable.dp1bleu,
            R.drawable.dp2bleu,
            R.drawable.dp3bleu,
            R.drawable.dp4bleu,
            R.drawable.dp5bleu,
            R.drawable.dp6bleu,
    };

    private static final int[] dpGreen = new int[]{
            R.drawable.dp1vert,
            R.drawable.dp2vert,
            R.drawable.dp3vert,
            R.drawable.dp4vert,
            R.drawable.dp5vert,
            R.drawable.dp6vert,
    };

    private static final int[] dpOrange = new int[]{
            R.drawable.dp1orange,
            R.drawable.dp2orange,
            R.drawable.dp3orange,
            R.drawable.dp4orange,
            R.drawable.dp5orange,
            R.drawable.dp6orange,
    };

    // Grayscale filter applied to played cells
    private static float brightness = 10;
    /**
     * Each of R, G and B becomes 0.33 × (R + G + B) + brightness, and alpha is unchanged. For
     * example pure red 255 gives about 84 + 10 = 94 in all three channels.
     */
    private static float[] colorMatrix = {
            0.33f, 0.33f, 0.33f, 0, brightness,
            0.33f, 0.33f, 0.33f, 0, brightness,
            0.33f, 0.33f, 0.33f, 0, brightness,
            0, 0, 0, 1f, 0
    };
    /**
     * One filter instance is shared by every cell and the bonus. It is applied to backgrounds that
     * were mutated in their constructors.
     */
    private static ColorFilter bwClorFilter = new ColorMatrixColorFilter(colorMatrix);

    /**
     * The order matters: options are read first, then cells are built, then the bonus, and reset
     * needs both to exist. The dice array is kept by reference, so each later Des copy sees the
     * current values.
     */
    Points(Context context, View view, Dice[] dice, Boolean computePoints) {
        mContext = context;
        if (mContext != null) {
            mGameOptions = ((YatzyApp) mContext.getApplicationContext()).mGameOptions;
        }
        mDice = dice;
        mClickListener = null;
        mSoundEffects = SoundEffects.getInstance(mContext);
        mComputePoints = computePoints;
        initPoints(view);
        initBonus(view);
        reset();
    }

    /**
     * Builds thirteen fresh cells from the views under rootView. Upper cells get a die icon view
     * and leftCol true. Each constructor calls reset, which attaches click listeners to the new
     * views.
     */
    private void initPoints(View rootView) {
        YamsPoint[] points = new YamsPoint[13];
        points[AS] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_1),
                rootView.findViewById(R.id.pointde_1),
                rootView.findViewById(R.id.help_1),
                rootView.findViewById(R.id.score_1),
                true, AS);
        points[DEUX] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_2),
                rootView.findViewById(R.id.pointde_2),
                rootView.findViewById(R.id.help_2),
                rootView.findViewById(R.id.score_2),
                true, DEUX);
        points[TROIS] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_3),
                rootView.findViewById(R.id.pointde_3),
                rootView.findViewById(R.id.help_3),
                rootView.findViewById(R.id.score_3),
                true, TROIS);
        points[QUATRE] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_4),
                rootView.findViewById(R.id.pointde_4),
                rootView.findViewById(R.id.help_4),
                rootView.findViewById(R.id.score_4),
                true, QUATRE);
        points[CINQ] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_5),
                rootView.findViewById(R.id.pointde_5),
                rootView.findViewById(R.id.help_5),
                rootView.findViewById(R.id.score_5),
                true, CINQ);
        points[SIX] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_6),
                rootView.findViewById(R.id.pointde_6),
                rootView.findViewById(R.id.help_6),
                rootView.findViewById(R.id.score_6),
                true, SIX);

        // Combination cells have no die icon, so setPlayed skips the icon for them through its
        // null check.
        points[BRELAN] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_brelan),
                null,
                rootView.findViewById(R.id.help_brelan),
                rootView.findViewById(R.id.score_brelan),
                false, BRELAN);

        points[CARRE] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_carre),
                null,
                rootView.findViewById(R.id.help_carre),
                rootView.findViewById(R.id.score_carre),
                false, CARRE);

        points[FULL] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_full),
                null,
                rootView.findViewById(R.id.help_full),
                rootView.findViewById(R.id.score_full),
                false, FULL);

        points[PETITE] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_petite),
                null,
                rootView.findViewById(R.id.help_petite),
                rootView.findViewById(R.id.score_petite),
                false, PETITE);

        points[GRANDE] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_grande),
                null,
                rootView.findViewById(R.id.help_grande),
                rootView.findViewById(R.id.score_grande),
                false, GRANDE);

        points[YAMS] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_yams),
                null,
                rootView.findViewById(R.id.help_yams),
                rootView.findViewById(R.id.score_yams),
                false, YAMS);

        points[CHANCE] = new Points.YamsPoint(
                mContext,
                rootView.findViewById(R.id.point_chance),
                null,
                rootView.findViewById(R.id.help_chance),
                rootView.findViewById(R.id.score_chance),
                false, CHANCE);


        // The field is replaced only after every cell is built.
        mPoints = points;
    }

    private void initBonus(View rootView) {
        mBonus = new Points.Bonus(
                mContext,
                rootView.findViewById(R.id.point_bonus),
                rootView.findViewById(R.id.help_bonus),
                rootView.findViewById(R.id.score_bonus));
    }

    /**
     * Key example: with mNom "p" and player 1 the counters go to "pnYams1" and the like. Cell 11
     * stores "ppointPlayed1_11" and "ppointScore1_11".
     */
    public void saveState(Bundle savedInstanceState, String mNom, int player) {
        savedInstanceState.putInt(mNom + "nYams" + player, nYams);
        savedInstanceState.putInt(mNom + "nLarge" + player, nLarge);
        savedInstanceState.putInt(mNom + "nRightCombination" + player, nRightCombination);
        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i].saveState(savedInstanceState, mNom, player, i);
        }
        mBonus.saveState(savedInstanceState, mNom, player);

    }

    /**
     * Counters fall back to 0 when their key is absent. Cells and bonus are rebuilt from the given
     * rootView before their saved fields are written over them. Views are not repainted here, so
     * call redisplay afterwards.
     */
    public void restore(View rootView, Bundle savedInstanceState, String mNom, int player) {
        nYams = savedInstanceState.getInt(mNom + "nYams" + player);
        nLarge = savedInstanceState.getInt(mNom + "nLarge" + player);
        nRightCombination = savedInstanceState.getInt(mNom + "nRightCombination" + player);
        initPoints(rootView);
        for (int i = 0; i < mPoints.length; i++) {
            mPoints[i].restore(savedInstanceState, mNom, player, i);
        }
        initBonus(rootView);
        mBonus.restore(savedInstanceState, mNom, player);
    }

    private void reset() {
        for (Points.YamsPoint point : mPoints) {
            point.reset();
        }
        mBonus.reset();
    }

    /**
     * Cells are repainted first because displayBonus reads their played state and scores.
     * mBonus.redisplay then repaints a bonus that has already been fixed.
     */
    public void redisplay() {
        for (Points.YamsPoint point : mPoints) {
            point.redisplay();
        }
        displayBonus();
        mBonus.redisplay();
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, normally the UI thread. The listener runs after the repaint and must be
     * non-null.
     */
    public void redisplayAfter(Long delay, OnRedisplayListener onRedisplayListener) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                redisplay();
                onRedisplayListener.onRedisplay();
            }
        }, delay);

    }

    /**
     * Does nothing when helps are off. Otherwise it takes one dice copy, and each unplayed cell
     * shows its potential score. Played cells ignore setHelp.
     */
    public void displayHelp() {
        if (!mGameOptions.getChecked(GameOptions.HELPS)) {
            return;
        }
        Des des = new Des(mDice);
        for (Points.YamsPoint point : mPoints) {
            point.setHelp(des);
        }
    }

    public void clearHelp() {
        if (!mGameOptions.getChecked(GameOptions.HELPS)) {
            return;
        }
        for (Points.YamsPoint point : mPoints) {
            point.clearHelp();
        }
    }

    /**
     * Once the bonus is fixed, only the stored score is shown again. Otherwise it sums the played
     * upper cells, and the par is three dice of each played face. Example: Aces 3 and Fours 8
     * played gives the help text "11/15". When all six are played, a total of at least 63 gives
     * 35, or else 0. 63 is three of every face, 3 × (1 + … + 6).
     */
    public void displayBonus() {
        if (mBonus.mDisplayed) {
            mBonus.setScore(mBonus.mScore);

            return;
        }
        Boolean tousJoues = true;
        int sommeBonus = 0;
        int sommeBonusMax = 0;
        for (int i = 0; i <= SIX; i++) {
            if (mPoints[i].mPlayed) {
                sommeBonus = sommeBonus + mPoints[i].mScore;
                sommeBonusMax = sommeBonusMax + ((i + 1) * 3);
            } else {
                tousJoues = false;
            }
        }
        if (tousJoues) {
            // Setting this locks the bonus, so later calls skip the summing.
            mBonus.mDisplayed = true;
            int bonus;
            if (sommeBonus >= 63) {
                bonus = 35;
            } else {
                bonus = 0;
            }
            mBonus.setScore(bonus);
        } else if (mGameOptions.getChecked(GameOptions.HELPS)) {
            // sommeBonusMax is positive only when at least one upper cell is played, so an empty
            // section shows blank help.
            if (sommeBonusMax > 0) {
                mBonus.setHelp(sommeBonus + "/" + sommeBonusMax);
            } else {
                mBonus.setHelp("");
            }

        }
    }

    /**
     * Shows at most one popup per call, checked in priority order: Yams, large straight, small
     * straight (only once GRANDE is played), four of a kind, then full house. A large straight
     * also counts as a small one, but the GRANDE branch wins while GRANDE is unplayed. Four of a
     * kind pops when tour is 3, or on other values of tour only once YAMS is played.
     */
    public void displayPopup(int tour) {
        if (!mGameOptions.getChecked(GameOptions.POPUPS)) {
            return;
        }

        Des des = new Des(mDice);

        if (!mPoints[YAMS].mPlayed && mPoints[YAMS].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_yams);

        } else if (!mPoints[GRANDE].mPlayed && mPoints[GRANDE].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_suite);

        } else if (mPoints[GRANDE].mPlayed && !mPoints[PETITE].mPlayed && mPoints[PETITE].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_suite);

        } else if (tour == 3 && !mPoints[CARRE].mPlayed && mPoints[CARRE].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_carre);

        } else if (tour != 3 && !mPoints[CARRE].mPlayed && mPoints[YAMS].mPlayed && mPoints[CARRE].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_carre);

        } else if (!mPoints[FULL].mPlayed && mPoints[FULL].calculePoints(des) > 0) {
            setPopup(R.drawable.popup_full);

        }


    }

    /**
     * Inflates the custom toast layout and picks its three texts from the drawable id. Any id
     * outside the four cases keeps the layout's default texts. mContext must be non-null.
     */
    private void setPopup(int image) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.top_toast, null);
        ((ImageView) layout.findViewById(R.id.image)).setImageResource(image);
        TextView c = layout.findViewById(R.id.vous_venez_de_faire_un);
        TextView nom = layout.findViewById(R.id.nom_combinaison);
        TextView bravo = layout.findViewById(R.id.bravo);

        c.setTypeface(RobotoFont.get(mContext, RobotoFont.ROBOTO_FONT_ITALIC));
        nom.setTypeface(RobotoFont.get(mContext, RobotoFont.ROBOTO_FONT_BOLD));
        bravo.setTypeface(RobotoFont.get(mContext, RobotoFont.ROBOTO_FONT_BOLD_ITALIC));

        switch (image) {
            case R.drawable.popup_carre:
                c.setText(R.string.vous_venez_de_faire_un);
                nom.setText(R.string.top_carre);
                bravo.setText(R.string.top_bravo_2);
                break;
            case R.drawable.popup_suite:
                c.setText(R.string.vous_venez_de_faire_une);
                nom.setText(R.string.top_suite);
                bravo.setText(R.string.top_bravo_1);
                break;
            case R.drawable.popup_full:
                c.setText(R.string.vous_venez_de_faire_un);
                nom.setText(R.string.top_full);
                bravo.setText(R.string.top_bravo_1);
                break;
            case R.drawable.popup_yams:
                c.setText(R.string.vous_venez_de_faire_un);
                nom.setText(R.string.top_yams);
                bravo.setText(R.string.top_bravo_3);
                break;
        }
        Toast toast = new Toast(mContext.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public void setOnPointClickListener(OnPointClickListener onPointClickListener) {
        mClickListener = onPointClickListener;
    }

    /**
     * Looks only at the thirteen cells. The bonus does not affect whether the sheet is finished.
     */
    public Boolean isFinished() {
        for (Points.YamsPoint point : mPoints) {
            if (!point.mPlayed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unplayed cells and an unfixed bonus add nothing. Any extra Yams bonus is already inside the
     * YAMS cell's score.
     */
    public int getTotalScore(){
        int total = 0;
        for (Points.YamsPoint point : mPoints) {
            if (point.mPlayed) {
                total = total + point.mScore;
            }
        }
        if (mBonus.mDisplayed) {
            total = total + mBonus.mScore;
        }
        return total;
    }

    /**
     * Writes thirteen cell scores, each followed by ";", and then the bonus score, fourteen values
     * in all, for example "3;8;…;50;35". An unplayed cell writes whatever mScore holds, which is 0
     * if it was never set.
     */
    public String getDetailsToSave() {
        StringBuilder details  =new StringBuilder();
        for (Points.YamsPoint point : mPoints) {
            details.append(point.mScore).append(";");
        }
        details.append(mBonus.mScore);
        return details.toString();
    }

    /**
     * These enable and disable methods only attach or remove click listeners. They do not change
     * any colours.
     */
    public void disableUnplayed() {
        for (Points.YamsPoint point : mPoints) {
            point.disableUnplayed();
        }
    }

    public void disableAll() {
        for (Points.YamsPoint point : mPoints) {
            point.disable();
        }
    }

    /**
     * The matching cell regains its listener only if it is unplayed. Every other cell loses its
     * listener.
     */
    public void disableAllBut(int position) {

        for (Points.YamsPoint point : mPoints) {
            if (point.mPosition != position) {
                point.disable();
            } else {
                point.enableUnplayed();
            }
        }
    }
    public void enableUnplayed() {
        for (Points.YamsPoint point : mPoints) {
            point.enableUnplayed();
        }
    }

    /**
     * Runs only when the context is MainActivity and its API client is connected, so the counters
     * do not move otherwise. Position is an Integer and is unboxed for each comparison.
     */
    private void calculeReussites(Integer position, Des des, int score) {

        if (!(mContext instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) mContext;

        if (!mainActivity.mGoogleApiClient.isConnected()) {
            return;
        }

        // YAMS scored with a non-zero result, which means the dice showed five of a kind.
        if (position == YAMS && score > 0) {
            Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_1_yams));
        }
        // A Yams roll counts here whatever cell it was placed in, and the second one in a game
        // unlocks this.
        if (des.isYams()) {
            nYams = nYams + 1;
            if (nYams > 1) {
                Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_2_yams_on_the_game));
            }
        }

        // Checked after any upper cell is played. It needs all six upper cells played, each
        // holding at least N dice of its face, found as score / face. Example: Threes 9 gives 9 /
        // 3 = 3, which passes the two- and three-dice checks but fails the four-dice check.
        if (position <= SIX) {
            Boolean isTwo = true;
            for (Points.YamsPoint point : mPoints) {
                if (point.mPosition <= SIX) {
                    if (!point.mPlayed || point.mScore < 0 || point.mScore / (point.mPosition + 1) < 2) {
                        isTwo = false;
                        break;
                    }
                }
            }
            if (isTwo) {
                Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_2_dice_on_1_to_6));
            }
            Boolean isThree = true;
            for (Points.YamsPoint point : mPoints) {
                if (point.mPosition <= SIX) {
                    if (!point.mPlayed || point.mScore < 0 || point.mScore / (point.mPosition + 1) < 3) {
                        isThree = false;
                        break;
                    }
                }
            }
            if (isThree) {
                Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_3_dice_on_1_to_6));
            }

            Boolean isFour = true;
            for (Points.YamsPoint point : mPoints) {
                if (point.mPosition <= SIX) {
                    if (!point.mPlayed || point.mScore < 0 || point.mScore / (point.mPosition + 1) < 4) {
                        isFour = false;
                        break;
                    }
                }
            }
            if (isFour) {
                Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_4_dice_on_1_to_6));
            }
        }

        // 30 is the largest Chance, five sixes.
        if (position == CHANCE && score == 30) {
            Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_max_chance__30_points));
        }
        // A large straight counts whether it was placed in GRANDE with a non-zero score or in
        // PETITE while the dice formed one. The unlock fires only when the count is exactly 2.
        if (position == PETITE || position == GRANDE) {
            if (position == PETITE && des.isLarge()) {
                nLarge = nLarge + 1;
            }
            if (position == GRANDE && score > 0) {
                nLarge = nLarge + 1;
            }
            if (nLarge == 2) {
                Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_2_large_straights_on_the_game));
            }

        }
        // Covers BRELAN to YAMS, six cells, and leaves out CHANCE. A cell loses its listener once
        // played, so a count of 6 means every one of those cells got a non-zero score.
        if (position >= BRELAN && position < CHANCE) {
            if (score > 0) {
                nRightCombination = nRightCombination + 1;
                if (nRightCombination == 6) {
                    Games.Achievements.unlock(mainActivity.mGoogleApiClient, mContext.getResources().getString(R.string.achievement_all_right_combinations));
                }
            }
        }
    }

    /**
     * Extra Yams: the dice are five of a kind, the chosen cell is not YAMS, and YAMS already holds
     * at least 50. In that case 100 is added to the YAMS cell and shown. Example: YAMS 50, then
     * five 4s placed in Fours, leaves YAMS at 150.
     */
    private void calculeBonusYams(Integer position, Des des) {
        if (!des.isYams()) {
            return;
        }

        if (position == YAMS) {
            return;
        }

        if (mPoints[YAMS].mScore < 50) {
            return;
        }
        mPoints[YAMS].mScore = mPoints[YAMS].mScore + 100;
        mPoints[YAMS].displayScore();

    }

    public interface OnRedisplayListener {
        void onRedisplay();
    }

    public interface OnPointClickListener {
        void onPointClick(int position);
    }


    /**
     * A copy of the dice values at one moment. The methods read the first five entries and expect
     * faces 1 to 6. nombreParValeur indexes by value − 1, so any other value would be out of
     * range.
     */
    private class Des {
        int[] valeur;

        private Des(Dice[] des) {
            valeur = new int[des.length];
            for (int i = 0; i < des.length; i++) {
                valeur[i] = des[i].mCurrentValue;
            }
        }

        /**
         * Example: dice 3,3,5,3,1 with face 3 gives 9.
         */
        public int sommeDesEgaux(int face) {
            int somme = 0;
            for (int i = 0; i < 5; i++) {
                if (valeur[i] == face) {
                    somme = somme + face;
                }
            }
            return somme;
        }

        /**
         * Example: dice 2,2,5,5,5 give counts [0,2,0,0,3,0]. The second loop relies on the array
         * starting at zeros.
         */
        public int[] nombreParValeur() {
            int[] nb = new int[6];
            for (int i = 0; i < 6; i++) {
                nb[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                nb[valeur[i] - 1]++;
            }
            return nb;
        }

        public int sommeDes() {
            int som = 0;
            for (int i = 0; i < 5; i++) {
                som = som + valeur[i];
            }
            return som;
        }

        private Boolean isYams() {
            int[] nb = nombreParValeur();
            for (int i = 0; i < 6; i++) {
                if (nb[i] == 5) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True for exactly one each of 1 to 5 or of 2 to 6. It uses the same test as GRANDE in
         * calculePoints.
         */
        private Boolean isLarge() {
            int[] nb = nombreParValeur();
            return ((nb[0] == 1) && (nb[1] == 1) && (nb[2] == 1) && (nb[3] == 1) && (nb[4] == 1)) || ((nb[1] == 1) && (nb[2] == 1) && (nb[3] == 1) && (nb[4] == 1) && (nb[5] == 1));
        }
    }


    /**
     * One score cell. Its click listener is attached only while it is unplayed, and it reads the
     * outer dice, options and listener.
     */
    public class YamsPoint implements View.OnClickListener {
        Context mContext;
        int mScore;
        Boolean mPlayed;
        ImageView mImage;
        ImageView mImageDice;
        TextView mHelpTextView;
        TextView mScoreTextView;
        Boolean mLeftCol;
        Integer mPosition;

        /**
         * mutate() gives this cell's background its own drawable state, so its colour filter does
         * not reach other views that share the same resource.
         */
        private YamsPoint(Context context, ImageView image, ImageView imageDie, TextView help, TextView score, Boolean leftCol, Integer position) {
            mContext = context;
            mImage = image;
            mImage.getBackground().mutate();
            mImageDice = imageDie;
            mHelpTextView = help;
            mScoreTextView = score;
            mLeftCol = leftCol;
            mPosition = position;
            reset();
        }

        private void saveState(Bundle savedInstanceState, String mNom, int player, int i) {
            savedInstanceState.putBoolean(mNom + "pointPlayed" + player + "_" + i, mPlayed);
            savedInstanceState.putInt(mNom + "pointScore" + player + "_" + i, mScore);
        }

        /**
         * The score falls back to the current mScore when its key is missing, and played falls
         * back to false.
         */
        private void restore(Bundle savedInstanceState, String mNom, int player, int i) {
            mPlayed = savedInstanceState.getBoolean(mNom + "pointPlayed" + player + "_" + i);
            mScore = savedInstanceState.getInt(mNom + "pointScore" + player + "_" + i, mScore);
        }

        /**
         * Shows the empty help, hides the score and marks the cell unplayed, which reattaches the
         * listener and removes the gray. mScore itself is left unchanged.
         */
        private void reset() {
            mPlayed = false;
            mHelpTextView.setVisibility(View.VISIBLE);
            mScoreTextView.setVisibility(View.GONE);
            clearHelp();
            setPlayed(mPlayed);
        }

        private void redisplay() {
            if (mPlayed) {
                setPlayed(true);
                displayScore();
            } else {
                reset();
            }
        }

        /**
         * Played cells lose their listener and turn gray. An upper cell's die turns green when the
         * score is at least three of the face, for example Fours 12 green and 8 orange. Unplayed
         * cells regain the listener, lose the gray and get the blue die.
         */
        private void setPlayed(Boolean played) {
            mPlayed = played;
            if (mPlayed) {
                mImage.setOnClickListener(null);
                mImage.getBackground().setColorFilter(bwClorFilter);
                if (mPosition < 6 && mImageDice != null) {
                    if (mScore >= 3 * (mPosition + 1)) {
                        mImageDice.setImageResource(dpGreen[mPosition]);
                    } else {
                        mImageDice.setImageResource(dpOrange[mPosition]);
                    }
                }
            } else {
                mImage.setOnClickListener(this);
                mImage.getBackground().setColorFilter(null);
                if (mPosition < 6 && mImageDice != null) {
                    mImageDice.setImageResource(dpBlue[mPosition]);
                }
            }
        }

        /**
         * Placeholder used while the score is computed elsewhere. It grays the cell and removes
         * its listener. mPlayed was already set true in onClick.
         */
        private void setWaiting() {
            mScoreTextView.setText("•••");
            mHelpTextView.setVisibility(View.GONE);
            mScoreTextView.setVisibility(View.VISIBLE);
            mImage.setOnClickListener(null);
            mImage.getBackground().setColorFilter(bwClorFilter);
        }

        /**
         * Switches the gray off and on at 200, 400, 600 and 800 ms, ending gray to match a played
         * cell.
         */
        private void flashPlayed() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mImage.getBackground().setColorFilter(null);
                }
            }, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mImage.getBackground().setColorFilter(bwClorFilter);
                }
            }, 400);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mImage.getBackground().setColorFilter(null);
                }
            }, 600);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mImage.getBackground().setColorFilter(bwClorFilter);
                }
            }, 800);
        }

        private void disableUnplayed() {
            if (mPlayed) {
                return;
            }
            mImage.setOnClickListener(null);
        }

        private void enableUnplayed() {
            if (mPlayed) {
                return;
            }
            mImage.setOnClickListener(this);
        }
        private void disable() {
            mImage.setOnClickListener(null);
        }

        /**
         * The cell is marked played before scoring. In compute mode, setScore and setPlayed run
         * before calculeReussites because it reads every cell's played state and score, and the
         * Yams bonus comes after. The listener is notified in both modes.
         */
        @Override
        public void onClick(View v) {
            if (mGameOptions.getChecked(GameOptions.SOUND)) {
                if (mSoundEffects != null) {
                    mSoundEffects.play(SoundEffects.SELECTION);
                }
            }

            if (!mPlayed) {
                mPlayed = true;
            }

            if (mComputePoints) {
                Des des = new Des(mDice);
                setScore(des);
                setPlayed(true);
                calculeReussites(mPosition, des, mScore);
                calculeBonusYams(mPosition, des);
            }else {
                setWaiting();
            }

             mClickListener.onPointClick(mPosition);
        }

        /**
         * A potential score of 0 is shown as blank rather than "0".
         */
        public void setHelp(Des des) {
            if (mPlayed) {
                return;
            }
            int points = calculePoints(des);
            if (points > 0) {
                mHelpTextView.setText("" + points);
            } else {
                mHelpTextView.setText("");
            }
        }

        private void clearHelp() {
            if (mPlayed) {
                return;
            }
            mHelpTextView.setText("");
        }

        /**
         * Only computes and shows the score. setPlayed is a separate step.
         */
        public void setScore(Des des) {
            mScore = calculePoints(des);
            displayScore();
        }

        /**
         * A negative score means unplayed: -1 resets the cell to clickable with empty help.
         * Flashing is optional.
         */
        public void setFixedScore(int score, boolean flash) {
            if (score >= 0) {
                mScore = score;
                setPlayed(true);
                displayScore();
                if (flash) {
                    flashPlayed();
                }
            } else {
                setPlayed(false);
                reset();
            }
        }

        /**
         * Shows the old score and flashes it, then after 2200 ms swaps in the new one. Clicks are
         * blocked in between. The delay outlasts the 800 ms flash, so the flash finishes first. A
         * negative value on either side means unplayed, and a negative new value makes the cell
         * clickable again.
         */
        public void setFixedScoreOldThenNew(int oldpts, int pts) {
            if (oldpts >= 0) {
                mScore = oldpts;
                setPlayed(true);
                displayScore();
                flashPlayed();
            } else {
                setPlayed(false);
                reset();
            }
            mImage.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pts >= 0) {
                        mScore = pts;
                        setPlayed(true);
                        displayScore();
                    } else {
                        setPlayed(false);
                        reset();
                    }
                }
            }, 2200);
        }

        private void displayScore() {
            mScoreTextView.setText("" + mScore);
            mHelpTextView.setVisibility(View.GONE);
            mScoreTextView.setVisibility(View.VISIBLE);
        }

        /**
         * Scores the dice copy for this cell. Three or four of a kind score the sum of all five
         * dice. Full is 25 and also counts five of a kind. Small straight is 30 for any four
         * consecutive faces, large is 40, Yams is 50 and Chance is the sum. Example: dice
         * 3,4,5,6,6 give PETITE 30 but GRANDE 0, because two sixes fail nb[5] == 1.
         */
        private int calculePoints(Des des) {
            int[] nombre;
            int a, b, c;
            switch (mPosition) {
                case AS:
                case DEUX:
                case TROIS:
                case QUATRE:
                case CINQ:
                case SIX:
                    return des.sommeDesEgaux(mPosition + 1);
                case BRELAN:
                    nombre = des.nombreParValeur();
                    for (int i = 0; i < 6; i++) {
                        if (nombre[i] >= 3) {
                            return des.sommeDes();
                        }
                    }
                    return 0;
                case CARRE:
                    nombre = des.nombreParValeur();
                    for (int i = 0; i < 6; i++) {
                        if (nombre[i] >= 4) {
                            return des.sommeDes();
                        }
                    }
                    return 0;
                case FULL:
                    nombre = des.nombreParValeur();
                    // a, b and c hold the face index found with five, three or two dice, and -1
                    // when none was found.
                    a = -1;
                    b = -1;
                    c = -1;
                    for (int i = 0; i < 6; i++) {
                        if (nombre[i] == 5) {
                            a = i;
                        } else if (nombre[i] == 3) {
                            b = i;
                        } else if (nombre[i] == 2) {
                            c = i;
                        }
                    }
                    if (a >= 0 || (b >= 0 && c >= 0)) { //If 5 or 3 & 2
                        return 25;
                    }
                    return 0;
                case PETITE:
                    nombre = des.nombreParValeur();
                    if (((nombre[0] >= 1 && nombre[1] >= 1 && nombre[2] >= 1 && nombre[3] >= 1) || (nombre[1] >= 1 && nombre[2] >= 1 && nombre[3] >= 1 && nombre[4] >= 1) || (nombre[2] >= 1 && nombre[3] >= 1 && nombre[4] >= 1 && nombre[5] >= 1))) {
                        return 30;
                    }
                    return 0;

                case GRANDE:
                    nombre = des.nombreParValeur();
                    if (((nombre[0] == 1) && (nombre[1] == 1) && (nombre[2] == 1) && (nombre[3] == 1) && (nombre[4] == 1)) || ((nombre[1] == 1) && (nombre[2] == 1) && (nombre[3] == 1) && (nombre[4] == 1) && (nombre[5] == 1))) {
                        return 40;
                    }
                    return 0;
                case YAMS:
                    nombre = des.nombreParValeur();
                    for (int i = 0; i < 6; i++) {
                        if (nombre[i] == 5) {
                            return 50;
                        }
                    }
                    return 0;
                case CHANCE:
                    return des.sommeDes();
            }
            return 42;
        }
    }

    /**
     * The upper-section bonus cell. mDisplayed becomes true once all six upper cells are played,
     * and from then on the value is fixed.
     */
    public class Bonus {
        Context mContext;
        ImageView mImage;
        TextView mHelpTextView;
        TextView mScoreTextView;
        int mScore;
        Boolean mDisplayed;

        /**
         * mutate() keeps the color filter local to this background, as in YamsPoint.
         */
        private Bonus(Context context, ImageView image, TextView help, TextView score) {
            mContext = context;
            mImage = image;
            mImage.getBackground().mutate();
            mHelpTextView = help;
            mScoreTextView = score;
            reset();

        }

        private void saveState(Bundle savedInstanceState, String mNom, int player) {
            savedInstanceState.putInt(mNom + "bonusScore" + player, mScore);
            savedInstanceState.putBoolean(mNom + "bonusDisplayed" + player, mDisplayed);
        }

        private void restore(Bundle savedInstanceState, String mNom, int player) {
            mScore = savedInstanceState.getInt(mNom + "bonusScore" + player);
            mDisplayed = savedInstanceState.getBoolean(mNom + "bonusDisplayed" + player);
        }

        /**
         * Clears both texts, shows the help view and removes the gray. mScore is left unchanged.
         */
        private void reset() {
            mHelpTextView.setText("");
            mScoreTextView.setText("");
            mDisplayed = false;
            mHelpTextView.setVisibility(View.VISIBLE);
            mScoreTextView.setVisibility(View.GONE);
            mImage.getBackground().setColorFilter(null);
        }

        /**
         * Acts only on a fixed bonus. Otherwise the views keep what reset or setHelp last put
         * there.
         */
        private void redisplay() {
            if (mDisplayed) {
                mImage.getBackground().setColorFilter(bwClorFilter);
                mScoreTextView.setText("" + mScore);
                mHelpTextView.setVisibility(View.GONE);
                mScoreTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Help keeps the cell in colour and hides the score.
         */
        public void setHelp(String text) {
            mImage.getBackground().setColorFilter(null);
            mHelpTextView.setText(text);
            mHelpTextView.setVisibility(View.VISIBLE);
            mScoreTextView.setVisibility(View.GONE);
        }

        /**
         * A fixed score grays the cell and replaces the help with the value.
         */
        public void setScore(int score) {
            mImage.getBackground().setColorFilter(bwClorFilter);
            mScore = score;
            mScoreTextView.setText("" + score);
            mHelpTextView.setVisibility(View.GONE);
            mScoreTextView.setVisibility(View.VISIBLE);
        }


    }
}
