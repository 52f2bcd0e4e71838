/*
 * Runs a scripted Yatzy tutorial inside a fragment. The dice show preset values instead of random
 * ones, and the player is walked step by step through keeping dice, re-throwing and picking a
 * score category. The inner ActionList holds the script as an ordered array of NodeAction steps
 * plus a cursor. Each step sets the help text and then either throws dice or arms one awaited
 * input: a dice selection, the roll button or one score category. That input's callback (onThrown,
 * a die click, the roll button or onPointClick) calls nextAction, so the script moves forward one
 * event at a time. The dice array, the Points board and the views are shared between the fragment
 * and ActionList, and onAttach must run before onCreateView because the dice are built with the
 * stored activity.
 */
package fr.lorvazo.yams;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Serves as both the die listener and the score-board listener for the tutorial. Both callbacks
 * advance the script without inspecting which die or category fired.
 */
public class TutoGame extends Fragment implements Dice.OnThrownListener, Points.OnPointClickListener {
    /**
     * Text view whose content each step replaces through ActionList.setMessage.
     */
    private TextView helpMessage;
    /**
     * Roll button; it is enabled only by waitThrowClicked and switched off again by its own
     * one-shot click handler.
     */
    private ImageView btn_roll;

    /**
     * Application object, cast in onAttach; throwDice reads its game options to learn whether dice
     * animations are on.
     */
    YatzyApp mApp;
    /**
     * Activity captured in onAttach and handed to each Dice built in onCreateView.
     */
    Activity mActivity;

    /**
     * The five dice in screen order; index i is the position that the i-th entry of every value or
     * selection array in the script refers to.
     */
    Dice[] dice;
    /**
     * Score board; it is fully disabled at start and then opened for one category at a time by
     * waitPointsSelected.
     */
    Points mPoints;

    /**
     * Script runner; it is recreated in every onCreateView, so a recreated view starts the
     * tutorial again from its first step.
     */
    ActionList actionList;

    /**
     * Public no-argument constructor, which the Fragment framework needs to recreate the fragment.
     */
    public TutoGame() {}

    /**
     * Creates the fragment without an arguments bundle, since the tutorial takes no parameters.
     */
    public static TutoGame newInstance() {
        return new TutoGame();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching to container, because the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_main_tuto, container, false);

        // Each die gets its face image, its fix indicator view and its position number from 1 to
        // 5. mActivity is already set here because onAttach runs before onCreateView.
        dice = new Dice[] {
                new Dice(mActivity, rootView.findViewById(R.id.dice1), rootView.findViewById(R.id.fix1), 1),
                new Dice(mActivity, rootView.findViewById(R.id.dice2), rootView.findViewById(R.id.fix2), 2),
                new Dice(mActivity, rootView.findViewById(R.id.dice3), rootView.findViewById(R.id.fix3), 3),
                new Dice(mActivity, rootView.findViewById(R.id.dice4), rootView.findViewById(R.id.fix4), 4),
                new Dice(mActivity, rootView.findViewById(R.id.dice5), rootView.findViewById(R.id.fix5), 5)
        };

        helpMessage = rootView.findViewById(R.id.help_message);
        btn_roll = rootView.findViewById(R.id.btn_roll);

        mPoints = new Points(getActivity(), rootView, dice, true);
        // Clicks on a category come back to onPointClick, which is how a waitPointsSelected step
        // ends.
        mPoints.setOnPointClickListener(this);
        // No category can be clicked until the first waitPointsSelected step opens one.
        mPoints.disableAll();

        actionList = new ActionList();
        // Starts the first step at once. Its throw of all dice is posted with a 500 ms delay, so
        // the dice change only after this method has returned the view.
        actionList.nextAction();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for onCreateView, which runs later in the fragment lifecycle.
        mActivity = activity;

        // The tutorial needs the app-wide options held in mApp. An application of any other class
        // is reported as a ClassCastException carrying the application's description.
        try {
            mApp = (YatzyApp) mActivity.getApplication();
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity.getApplication().toString()
                    + "must implement YatzyApp");
        }
    }

    @Override
    public void onThrown(Integer value) {
        Log.d("Yatzy", "thrown");
        // The thrown value is not used, because the scripted values are already known. This is
        // reached from the one die that throwDice left listening, or directly with 0 when
        // animations are off.
        actionList.nextAction();
    }

    @Override
    public void onPointClick(int position) {
        // The clicked position is not checked; the step relies on waitPointsSelected having called
        // disableAllBut for the expected category. The bonus display is refreshed before the
        // script moves on.
        mPoints.displayBonus();
        actionList.nextAction();
    }

    /**
     * One tutorial step. action() must either end the step itself or arm a callback that will call
     * nextAction; otherwise the script stops at that step.
     */
    interface NodeAction {
        void action();
    }

    /**
     * Holds the script and a cursor into it. Its helper methods either throw dice or set up one
     * awaited input and return at once; progress happens later from the listeners.
     */
    private class ActionList {
        /**
         * Number of steps already started; actions[step] is the next one to run, and step equals
         * actions.length once the last step has begun.
         */
        private int step = 0;

        /**
         * Steps run strictly in array order. Each turn has the same shape: a throw of all dice,
         * then alternating selections and roll-button waits with partial throws, then one score
         * category to pick. Value arrays are indexed by die position, and selection arrays list
         * which positions must end up fixed.
         */
        private NodeAction[] actions = {
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        // The opening roll 4,4,2,6,4 puts fours at positions 1, 2 and 5, which is
                        // exactly the pattern the next step waits for.
                        throwDice(true, new int[] {4, 4, 2, 6, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fours);
                        // Advances only when dice 1, 2 and 5 are fixed and dice 3 and 4 are not;
                        // dice 3 and 4 also get setEnabledForce(false).
                        waitDiceSelected(new Boolean[] {true, true, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Dice 1, 2 and 5 are still fixed, so only positions 3 and 4 change, to 1
                        // and 5; the 4s at the fixed positions are passed over by the index.
                        throwDice(false, new int[] {4, 4, 1, 5, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.no_more_fours_try_again);
                        // This second roll reuses the same fixed dice, since only a throw of all
                        // dice clears mFixed.
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Re-throwing dice 3 and 4 as 3 and 1 leaves three fours on the table.
                        throwDice(false, new int[] {4, 4, 3, 1, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_three_fours_select_fours);
                        // Only the fours category is opened; clicking it reaches onPointClick and
                        // starts the next turn.
                        waitPointsSelected(Points.QUATRE);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {3, 1, 4, 5, 3});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_threes);
                        // Threes sit at positions 1 and 5 of the roll 3,1,4,5,3.
                        waitDiceSelected(new Boolean[] {true, false, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {3, 3, 1, 6, 3});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_threes);
                        // Position 2 now also shows a 3, so the awaited pattern grows to dice 1, 2
                        // and 5.
                        waitDiceSelected(new Boolean[] {true, true, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Only dice 3 and 4 are free; giving them 2 and 3 yields four threes in
                        // 3,3,2,3,3.
                        throwDice(false, new int[] {3, 3, 2, 3, 3});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_four_threes_select_square);
                        waitPointsSelected(Points.CARRE);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {2, 1, 2, 5, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_twos);
                        waitDiceSelected(new Boolean[] {true, false, true, false, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {2, 3, 2, 2, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_twos);
                        waitDiceSelected(new Boolean[] {true, false, true, true, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {2, 2, 2, 2, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_four_twos_select_twos);
                        waitPointsSelected(Points.DEUX);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {3, 2, 4, 1, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_small_straight);
                        // Keeping 3,2,4,1 holds the run 1 to 4; only die 5, showing 6, stays free.
                        waitDiceSelected(new Boolean[] {true, true, true, true, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Die 5 turns from 6 to 5, completing the run 1 to 5.
                        throwDice(false, new int[] {3, 2, 4, 1, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_large_straight_select_large_straight);
                        waitPointsSelected(Points.GRANDE);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {2, 6, 5, 2, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {false, false, true, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {1, 5, 5, 4, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {false, true, true, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Dice 1 and 4 were free and both come up 2, giving two 2s and three 5s.
                        throwDice(false, new int[] {2, 5, 5, 2, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_2_tows_3_fives_select_full_house);
                        waitPointsSelected(Points.FULL);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {3, 4, 5, 4, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fours_try_yatzy_or_3kind);
                        waitDiceSelected(new Boolean[] {false, true, false, true, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Dice 2, 4 and 5 hold fours while dice 1 and 3 become 1 and 6. The player
                        // is then sent straight back to the roll button with the same dice still
                        // held.
                        throwDice(false, new int[] {1, 4, 6, 4, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Last roll of the turn: 2 and 3 on the free dice leave three fours, which
                        // are scored as three of a kind.
                        throwDice(false, new int[] {2, 4, 3, 4, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_3_fours_select_3kind);
                        waitPointsSelected(Points.BRELAN);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {4, 5, 3, 5, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {false, true, false, true, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {5, 5, 6, 5, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {true, true, false, true, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // The only free die, at position 3, changes from 6 to 5, giving five
                        // fives.
                        throwDice(false, new int[] {5, 5, 5, 5, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_all_fives_select_yatzy);
                        waitPointsSelected(Points.YAMS);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        // This roll already holds 3, 4, 5 and 6, so the next step skips selection
                        // and rolling and goes straight to the small straight category.
                        throwDice(true, new int[] {3, 1, 6, 4, 5});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_small_straight_select_small_straight);
                        waitPointsSelected(Points.PETITE);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {2, 6, 3, 2, 1});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.well_select_one);
                        // Only die 5 is to be held, the single 1 of 2,6,3,2,1.
                        waitDiceSelected(new Boolean[] {false, false, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {3, 5, 2, 1, 1});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_ones);
                        waitDiceSelected(new Boolean[] {false, false, false, true, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Dice 1 to 3 are rolled again while dice 4 and 5 keep their 1s, ending
                        // with two ones.
                        throwDice(false, new int[] {5, 3, 2, 1, 1});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_2_ones_select_ones);
                        waitPointsSelected(Points.AS);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {3, 6, 4, 6, 1});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_sixes);
                        waitDiceSelected(new Boolean[] {false, true, false, true, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {6, 6, 6, 6, 2});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_sixes);
                        waitDiceSelected(new Boolean[] {true, true, true, true, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        // Die 5 alone is free and turns from 2 to 6.
                        throwDice(false, new int[] {6, 6, 6, 6, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.you_get_all_sixes_select_sixes_get_bonus);
                        waitPointsSelected(Points.SIX);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {2, 6, 3, 4, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_sixes_try_chance);
                        waitDiceSelected(new Boolean[] {false, true, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {4, 6, 1, 2, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_four_and_sixes);
                        // The awaited pattern holds dice 1, 2 and 5, which are the 4 and the two
                        // 6s of 4,6,1,2,6.
                        waitDiceSelected(new Boolean[] {true, true, false, false, true});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {4, 6, 3, 1, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_chance);
                        // The final values 4,6,3,1,6 are scored as chance, with no selection step
                        // before it.
                        waitPointsSelected(Points.CHANCE);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {2, 1, 6, 4, 6});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.no_three_nor_five_roll_all);
                        // No selection step comes first. After a throw of all dice nothing is
                        // fixed, so the next partial throw changes all five dice.
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {4, 5, 3, 6, 1});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_threes);
                        // Only die 3, the 3 of 4,5,3,6,1, must be fixed.
                        waitDiceSelected(new Boolean[] {false, false, true, false, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {2, 1, 3, 5, 2});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_threes);
                        waitPointsSelected(Points.TROIS);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_thrown_first_time);
                        throwDice(true, new int[] {1, 5, 4, 2, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {false, true, false, false, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {3, 5, 2, 5, 4});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_all_fives);
                        waitDiceSelected(new Boolean[] {false, true, false, true, false});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.click_button_to_throw_dice);
                        waitThrowClicked();
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.tuto_dice_unselected_thrown);
                        throwDice(false, new int[] {1, 5, 4, 5, 3});
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        setMessage(R.string.select_fives);
                        waitPointsSelected(Points.CINQ);
                    }
                },
                new NodeAction() {
                    @Override
                    public void action() {
                        // Last step: it shows the end message and arms nothing, so nextAction is
                        // not called again.
                        finish();
                    }
                }
        };

        public void setMessage(int id) {
            // getResources requires the fragment to be attached to a context.
            helpMessage.setText(getResources().getString(id));
        }

        /**
         * Puts the scripted values vals on the dice: every die when all is true, otherwise only
         * the dice whose mFixed is false. vals needs one entry per die, and entries at fixed
         * positions are read past. The script advances when the last re-thrown die reports through
         * onThrown.
         */
        void throwDice(Boolean all, final int[] vals) {
            if (all)
                for (Dice die: dice)
                    die.mFixed = false;

            // A throw of all dice waits 500 ms before the values change. A partial throw is posted
            // with no delay but still runs only after the current handler returns. The no-argument
            // Handler posts to the looper of the thread that calls throwDice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ends up as the last die given a new value. Only that die gets the thrown
                    // listener, so a throw yields one onThrown and one nextAction instead of one
                    // callback per re-thrown die.
                    Dice who = null;

                    // Disable all listeners
                    for (Dice die: dice)
                        die.setOnThrownListener(null);

                    // i follows the die position, not the count of re-thrown dice, so vals[i]
                    // always belongs to die i.
                    int i = 0;
                    for (Dice die : dice) {
                        if (all) {
                            die.mFixed = false;
                            // Re-enables dice that an earlier step switched off with
                            // setEnabledForce(false).
                            die.setEnabledForce(true);
                            die.setNewValue(vals[i++]);
                            who = die;
                        } else {
                            if (!die.mFixed) {
                                die.setNewValue(vals[i++]);
                                who = die;
                            } else {
                                // A held die gets setEnabledForce(false) and keeps its value, and
                                // i still advances so later dice read their own entries. Example:
                                // with dice 1, 2 and 5 held and vals 4,4,1,5,4, dice 3 and 4
                                // receive 1 and 5.
                                die.setEnabledForce(false);
                                i++;
                            }
                        }
                    }
                    // If every die is held, who stays null, no listener is attached and this throw
                    // never calls nextAction.
                    if (who != null)
                        who.setOnThrownListener(TutoGame.this);
                    // Without animation the dice report their throw before the listener is set,
                    // so the end of the throw is signalled directly.
                    if (who != null && !mApp.mGameOptions.getChecked(GameOptions.ANIMATIONS))
                        onThrown(0);
                }
            }, all ? 500 : 0);
        }

        /**
         * Waits until the set of fixed dice matches dices exactly. Only the dice marked true get
         * setEnabledForce(true), and the others are forced off. Each die gets a listener that
         * re-checks the whole pattern after every click.
         */
        void waitDiceSelected(final Boolean[] dices) {
            for (int i = 0; i < dice.length; i++) {
                dice[i].setEnabledForce(dices[i]);
                dice[i].setOnDiceClickListener(new Dice.OnDiceClickListener() {
                    @Override
                    public void onDiceClick() {
                        // A partial or extra selection leaves the step waiting, and the check runs
                        // again on the next click.
                        if (allWaitedDiceSelected(dices)) {
                            // Listeners are removed before advancing, so further clicks on dice
                            // cannot call nextAction a second time for this step.
                            for (Dice die: dice)
                                die.setOnDiceClickListener(null);
                            setAllDiceDisabled();
                            nextAction();
                        }
                    }
                });
            }
        }

        private void setAllDiceDisabled() {
            for (Dice die: dice)
                die.setEnabledForce(false);
        }

        /**
         * True only when mFixed equals dices[i] at every position. Example: with the pattern
         * true,true,false,false,true, holding only dice 1 and 2 fails at position 5, and also
         * holding die 3 fails at position 3.
         */
        private Boolean allWaitedDiceSelected(Boolean[] dices) {
            for (int i = 0; i < dice.length; i++) {
                if (dices[i] && !dice[i].mFixed)
                    return false;
                if (!dices[i] && dice[i].mFixed)
                    return false;
            }
            return true;
        }

        void waitThrowClicked() {
            // The dice are switched off while the step waits for the roll button.
            setAllDiceDisabled();
            btn_roll.setEnabled(true);
            btn_roll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler disarms itself before advancing, so a second tap cannot skip a
                    // step.
                    btn_roll.setEnabled(false);
                    btn_roll.setOnClickListener(null);
                    nextAction();
                }
            });
        }

        /**
         * index is one of the Points category constants. The click that ends this step is handled
         * by TutoGame.onPointClick, not here.
         */
        void waitPointsSelected(int index) {
            setAllDiceDisabled();
            mPoints.disableAllBut(index);
        }

        void finish() {
            setMessage(R.string.game_is_finished);
        }

        /**
         * Runs the next step if one is left and does nothing past the end. step is raised before
         * the call, so a step that triggers nextAction again during its own action moves on to the
         * following entry instead of repeating itself. Example: with step at 0, step becomes 1 and
         * actions[0] runs.
         */
        void nextAction() {
            if (actions.length > step) {
                step++;
                actions[step - 1].action();
            }
        }
    }
}
