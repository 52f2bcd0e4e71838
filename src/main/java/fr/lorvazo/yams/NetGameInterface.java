package fr.lorvazo.yams;

/**
 * Implemented by the activity that shows the network game screens.
 */
public interface NetGameInterface {
    void startNetGame(String code, String playerName);

    void endNetGame(String code);
}
