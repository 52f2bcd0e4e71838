package fr.lorvazo.yams.settings;

/**
 * Implemented by the activity that holds the toolbar the games write to.
 */
public interface ToolbarInterface {
    void setTitle(String title);

    /**
     * A null resource id clears the subtitle.
     */
    void setSubtitle(Integer resId);

    void setTotalScore(String score);

    void setProgressbarVisible(Boolean visible);
}
