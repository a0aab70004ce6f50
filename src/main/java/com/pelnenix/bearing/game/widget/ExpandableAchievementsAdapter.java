package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;

import java.util.List;
import java.util.Map;

/**
 * An ExpandableListAdapter for all the possible achievements the player can
 * earn during the course of the event.
 */
public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter {
    private Context context;
    private Cursor categoriesCursor;
    private Cursor achievementsCursor;
    private Cursor playerProgressCursor;
    private List<Category> categories;
    /**
     * Keyed by category uid. The value is the rules shown as children of that category.
     */
    private Map<String, List<AchievementRule>> achievementRules;

    public ExpandableAchievementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets the Cursor containing the list of Achievement categories.  This
     * must be called before the list will be populated.
     */
    public void setCategoriesCursor(Cursor cursor) {
        this.categoriesCursor = cursor;
        this.initCategories();
    }

    /**
     * Sets the Cursor containing the list of Achievements for each category.
     * This must be called before the list will be populated.
     */
    public void setAchievementsCursor(Cursor cursor) {
        this.achievementsCursor = cursor;
        this.initAchievementRules();
    }

    /**
     * Sets the Cursor containing the Player progress for completed Achievements.
     * This must be called before the list will be populated.  Even if the player
     * has no completed Achievements, this cursor should be an empty Cursor
     * (i.e. it should never be null).  Otherwise, the list will not populate.
     */
    public void setPlayerProgressCursor(Cursor cursor) {
        this.playerProgressCursor = cursor;
        // Both this setter and setAchievementsCursor rebuild the rules. Rules are only built once
        // both cursors are non-null, so the two setters may be called in either order.
        this.initAchievementRules();
    }

    /**
     * Pre-processes the Categories from the cursor.
     */
    private void initCategories() {
        if (categoriesCursor != null) {
            this.categories = Category.loadForAchievementsList(categoriesCursor);
            // Nothing is refreshed while the cursor is null, so passing null leaves the previous
            // categories in place.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Pre-processes the AchievementRules from the achievements and progress cursors.
     */
    private void initAchievementRules() {
        if (achievementsCursor != null && playerProgressCursor != null) {
            this.achievementRules = AchievementRule.loadForAchievementsList(achievementsCursor, playerProgressCursor);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        // Reports no groups until a categories cursor has been set.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<AchievementRule> achievements = getChildrenForGroup(groupPosition);
        return achievements != null ? achievements.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories != null ? categories.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<AchievementRule> achievements = getChildrenForGroup(groupPosition);
        return achievements != null ? achievements.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Cantor pairing gives each (group, child) pair a distinct id. (g+c)(g+c+1) is always
        // even, so multiplying by 0.5 stays whole. For example, (1,2) gives 0.5*3*4+2 = 8, and
        // (2,1) gives 7.
        return (long) (0.5 * (groupPosition + childPosition) * (groupPosition + childPosition + 1) + childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // The ids are derived from positions, not from the data, so they are not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;

        // Create view holder
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.game_my_progress_list_category, parent, false);

            viewHolder = new CategoryViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_category_name);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_category_checkmark);
            viewHolder.indicator = (ImageView) convertView.findViewById(R.id.my_progress_category_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandableAchievementsAdapter.CategoryViewHolder) convertView.getTag();
        }

        // Set category title
        Category category = (Category) this.getGroup(groupPosition);
        viewHolder.title.setText(category.getName());

        // Update title apperance based on completion status
        if (this.isCategoryCompleted(groupPosition)) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            // INVISIBLE rather than GONE keeps the checkmark's space, so titles stay aligned.
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }

        // Determine which drawable to use for indicator
        Drawable indicatorDrawable;
        if (isExpanded) {
            indicatorDrawable = context.getResources().getDrawable(com.pelnenix.bearing.R.drawable.arrow_expanded);
        } else {
            indicatorDrawable = context.getResources().getDrawable(com.pelnenix.bearing.R.drawable.arrow_collapsed);
        }

        // Set indicator color to medium grey
        indicatorDrawable.setColorFilter(context.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);

        viewHolder.indicator.setImageDrawable(indicatorDrawable);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AchievementViewHolder viewHolder;

        // Create view holder
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.game_my_progress_list_achievement, parent, false);

            viewHolder = new AchievementViewHolder();
            viewHolder.progress = (TextView) convertView.findViewById(R.id.my_progress_achievement_completion_status);
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_achievement_name);
            viewHolder.points = (TextView) convertView.findViewById(R.id.my_progress_achievement_points);
            viewHolder.star = (ImageView) convertView.findViewById(R.id.my_progress_achievement_star);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_achievement_checkmark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ExpandableAchievementsAdapter.AchievementViewHolder) convertView.getTag();
        }

        // Get achievement rule
        AchievementRule achievementRule = (AchievementRule) this.getChild(groupPosition, childPosition);

        // Set completion status and name
        viewHolder.progress.setText(achievementRule.getDisplayableProgress());
        viewHolder.title.setText(achievementRule.getName());

        // Handle completed vs. uncompleted achievement formatting
        if (!achievementRule.isCompleted()) {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.points.setVisibility(View.VISIBLE);
            viewHolder.points.setText(achievementRule.getDisplayablePoints());
            viewHolder.star.setVisibility(View.VISIBLE);
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.points.setVisibility(View.INVISIBLE);
            viewHolder.star.setVisibility(View.INVISIBLE);
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Gets the stats (completed/total counts) based on the current
     * achievement progress.  The returned data should be used
     * for display purposes only.
     */
    public Stats getStats() {
        // A new snapshot is built on each call. It does not follow later cursor changes.
        return new Stats();
    }

    /**
     * Gets the child (AchievementRule) for a parent (Category) based on a
     * group position in the ExpandableListView.
     */
    private List<AchievementRule> getChildrenForGroup(int groupPosition) {
        // Returns null while rules are not built, when the group is not a Category, or when the
        // category uid has no entry in the map.
        List<AchievementRule> children = null;

        if (this.achievementRules != null) {
            Object group = getGroup(groupPosition);
            if (group instanceof Category) {
                Category category = (Category) group;
                children = this.achievementRules.get(category.getUid());
            }
        }

        return children;
    }

    /**
     * Determines if a category is completed or not by looking at
     * the completion status of all child achievements.
     */
    private boolean isCategoryCompleted(int groupPosition) {
        // A null list counts as not completed. An empty list counts as completed, because the loop
        // finds no open rule.
        List<AchievementRule> achievements = getChildrenForGroup(groupPosition);

        if (achievements != null) {
            for (AchievementRule achievement : achievements) {
                if (!achievement.isCompleted()) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Class to hold achievement list stats - completed/total counts.
     */
    public class Stats {
        private String achievementsStats;
        private String categoriesStats;

        public Stats() {
            buildStats();
        }

        private void buildStats() {
            if (achievementRules != null) {
                // The total is the number of categories shown; each group's rules are read by
                // its position.
                int categoriesTotal = getGroupCount();
                int categoriesCompleted = 0;
                int achievementsTotal = 0;
                int achievementsCompleted = 0;
                for (int i = 0; i < categoriesTotal; i++) {
                    // A category with no rules counts toward the total but never as completed.
                    categoriesCompleted += (isCategoryCompleted(i)) ? 1 : 0;
                    List<AchievementRule> achievements = getChildrenForGroup(i);
                    if (achievements != null) {
                        achievementsTotal += achievements.size();

                        for (int j = 0; j < achievements.size(); j++) {
                            AchievementRule rule = achievements.get(j);
                            if (rule.isCompleted()) {
                                achievementsCompleted++;
                            }
                        }
                    }
                }

                // Formatted as completed/total, for example "2/5".
                categoriesStats = categoriesCompleted + "/" + categoriesTotal;
                achievementsStats = achievementsCompleted + "/" + achievementsTotal;
            }
        }

        /**
         * Gets the achievement stats as completed/total.  This should be used for
         * display purposes only.
         */
        public String getAchievementsStats() {
            // "-" is shown while the rules have not been loaded, so there are no counts yet.
            return (!TextUtils.isEmpty(achievementsStats)) ? achievementsStats : "-";
        }

        /**
         * Gets the category stats as completed/total.  This should be used for
         * display purposes only.
         */
        public String getCategoriesStats() {
            return (!TextUtils.isEmpty(categoriesStats)) ? categoriesStats : "-";
        }
    }

    /**
     * Holders are stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    static class CategoryViewHolder {
        TextView title;
        ImageView checkmark;
        ImageView indicator;
    }

    static class AchievementViewHolder {
        TextView title;
        TextView progress;
        TextView points;
        ImageView checkmark;
        ImageView star;
    }
}
