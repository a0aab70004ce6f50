package com.pelnenix.bearing.game.model;

import android.database.Cursor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One achievement of the my-progress list together with the player's progress towards it.
 * An achievement may have several rule actions; its progress is the sum over their progress rows,
 * each counted at most up to its total.
 */
public class AchievementRule {

    private final String name;
    private final int points;
    private final int completed;
    private final int total;

    AchievementRule(String name, int points, int completed, int total) {
        this.name = name;
        this.points = points;
        this.completed = completed;
        this.total = total;
    }

    /**
     * Builds the rules keyed by category uid, in the order of the achievements cursor (columns uid,
     * category_uid, name, points). The progress cursor (columns achievement_uid, completed, total)
     * may be empty. Neither cursor is closed.
     */
    public static Map<String, List<AchievementRule>> loadForAchievementsList(Cursor achievementsCursor, Cursor playerProgressCursor) {
        Map<String, int[]> progressByAchievement = new HashMap<>();

        if (playerProgressCursor.moveToFirst()) {
            int uidIndex = playerProgressCursor.getColumnIndex("achievement_uid");
            int completedIndex = playerProgressCursor.getColumnIndex("completed");
            int totalIndex = playerProgressCursor.getColumnIndex("total");
            do {
                String achievementUid = playerProgressCursor.getString(uidIndex);
                int total = playerProgressCursor.getInt(totalIndex);
                int completed = Math.min(playerProgressCursor.getInt(completedIndex), total);
                int[] sums = progressByAchievement.get(achievementUid);
                if (sums == null) {
                    sums = new int[2];
                    progressByAchievement.put(achievementUid, sums);
                }
                sums[0] += completed;
                sums[1] += total;
            } while (playerProgressCursor.moveToNext());
        }

        Map<String, List<AchievementRule>> rules = new LinkedHashMap<>();

        if (achievementsCursor.moveToFirst()) {
            int uidIndex = achievementsCursor.getColumnIndex("uid");
            int categoryIndex = achievementsCursor.getColumnIndex("category_uid");
            int nameIndex = achievementsCursor.getColumnIndex("name");
            int pointsIndex = achievementsCursor.getColumnIndex("points");
            do {
                String uid = achievementsCursor.getString(uidIndex);
                String categoryUid = achievementsCursor.getString(categoryIndex);
                int[] sums = progressByAchievement.get(uid);
                AchievementRule rule = new AchievementRule(
                        achievementsCursor.getString(nameIndex),
                        achievementsCursor.getInt(pointsIndex),
                        sums != null ? sums[0] : 0,
                        sums != null ? sums[1] : 0);

                List<AchievementRule> list = rules.get(categoryUid);
                if (list == null) {
                    list = new ArrayList<>();
                    rules.put(categoryUid, list);
                }
                list.add(rule);
            } while (achievementsCursor.moveToNext());
        }

        return rules;
    }

    public String getName() {
        return name;
    }

    /** Completed only when there is progress to make and all of it is made. */
    public boolean isCompleted() {
        return total > 0 && completed >= total;
    }

    /** e.g. "2/5". */
    public String getDisplayableProgress() {
        return completed + "/" + total;
    }

    /** e.g. "+2,000" with the default locale's grouping. */
    public String getDisplayablePoints() {
        return "+" + NumberFormat.getInstance().format(points);
    }
}
