/*
 * Fills a RecyclerView with a leaderboard: a top-10 header, one row per LeaderboardPlayer, and,
 * when the current player (Me) is outside the top 10, trailing rows for them. getItemCount and
 * getItemViewType lay out positions from the list size, Me's isInTop10 flag and
 * AuthenticationHelper.isAuthenticated. onCreateViewHolder maps each view type to a holder layout,
 * and onBindViewHolder dispatches on the holder class. Signed-in users get a "your rank" header
 * plus a full current-player row, while signed-out users get a single anonymous row.
 */
package com.pelnenix.bearing.game.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * HEADER_TYPE and YOUR_RANK_HEADER_TYPE share one layout. bindHeaderHolder picks the title by
     * position.
     */
    private final static int HEADER_TYPE = 0;
    private final static int PLAYER_TYPE = 1;
    private final static int YOUR_RANK_HEADER_TYPE = 2;
    /**
     * Only used for a signed-in user outside the top 10; its layout must provide the same ids
     * VHPlayer looks up.
     */
    private final static int CURRENT_PLAYER_TYPE = 3;
    private final static int ANONYMOUS_PLAYER_TYPE = 4;

    /**
     * Ranked rows sit under the first header, so adapter position p shows players.get(p - 1).
     */
    private List<LeaderboardPlayer> players;
    /**
     * May be null; getItemCount then adds no trailing rows, and no ranked row is highlighted.
     */
    private Me me;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case HEADER_TYPE:
            case YOUR_RANK_HEADER_TYPE:
                holder = createHeaderHolder(parent);
                break;
            case PLAYER_TYPE:
                holder = createPlayerHolder(parent);
                break;
            case CURRENT_PLAYER_TYPE:
                holder = createCurrentPlayerHolder(parent);
                break;
            case ANONYMOUS_PLAYER_TYPE:
                holder = createAnonymousPlayerHolder(parent);
                break;
            default:
                throw new RuntimeException("Unable to create view holder - there is no type that matches " + viewType);
        }

        return holder;
    }

    private VHHeader createHeaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_header, parent, false);
        return new VHHeader(view);
    }

    private VHPlayer createPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_player, parent, false);
        return new VHPlayer(view);
    }

    private VHAnonymousPlayer createAnonymousPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_anonymous_player, parent, false);
        return new VHAnonymousPlayer(view);
    }

    private VHCurrentPlayer createCurrentPlayerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_current_player, parent, false);
        return new VHCurrentPlayer(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // VHCurrentPlayer extends VHPlayer, so it must be tested first, or current-player rows
        // would be bound from the list through getPlayer.
        if (holder instanceof VHHeader) {
            bindHeaderHolder((VHHeader) holder, position);
        } else if (holder instanceof VHCurrentPlayer) {
            bindCurrentPlayerHolder((VHCurrentPlayer) holder);
        } else if (holder instanceof VHPlayer) {
            bindPlayerHolder((VHPlayer) holder, position);
        } else if (holder instanceof VHAnonymousPlayer) {
            bindAnonymousPlayerHolder((VHAnonymousPlayer) holder);
        }
    }

    private void bindHeaderHolder(VHHeader holder, int position) {
        // Position 0 is the top-10 header, and any other header position is the your-rank slot at
        // players.size() + 1.
        if (position == 0) {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.leaderboard_top_10_header));
        } else {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.leaderboard_your_rank_header));
        }
    }

    private void bindPlayerHolder(VHPlayer holder, int position) {
        LeaderboardPlayer player = getPlayer(position);

        if (player != null) {
            bindPlayerData(holder, player);

            String playerOid = player.getOid();
            String currentPlayerOid = "";

            if (me != null) {
                currentPlayerOid = me.getOid();
            }

            // A signed-in user and a non-empty oid equal to Me's are required; with me null the
            // comparison value is empty and never matches.
            if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(playerOid) && playerOid.equals(currentPlayerOid)) {
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_super_light_grey));
            } else {
                // Resetting the background is needed because a recycled holder may still carry the
                // highlight from another row.
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_white));
            }
        }
    }

    private void bindAnonymousPlayerHolder(VHAnonymousPlayer holder) {
        if (me != null) {
            GlideImageLoader.loadImage(holder.avatar, me.getAvatarUrl());
            holder.score.setText(NumberFormat.getInstance().format(me.getScore()));
        }
    }

    private void bindCurrentPlayerHolder(VHCurrentPlayer holder) {
        if (me != null) {
            bindPlayerData(holder, me);
        }
    }

    /**
     * Takes a LeaderboardPlayer, so it serves both ranked rows and the current-player row, which
     * passes Me.
     */
    private void bindPlayerData(VHPlayer holder, LeaderboardPlayer player) {
        if (player.getRank() == -1) {
            holder.rank.setText("");
        } else {
            // A rank of -1 takes the branch above and leaves the cell blank. NumberFormat uses the
            // default locale, so 12345 may show as "12,345".
            holder.rank.setText(NumberFormat.getInstance().format(player.getRank()));
        }
        GlideImageLoader.loadImage(holder.avatar, player.getAvatarUrl());
        holder.name.setText(player.getName());
        holder.score.setText(NumberFormat.getInstance().format(player.getScore()));
    }

    /**
     * Gets the leaderboard player at the position.  Takes into account the headers.
     */
    private LeaderboardPlayer getPlayer(int position) {
        // Subtracts 1 for the header at position 0, so position 1 returns players.get(0).
        return (players != null && players.size() >= (position - 1)) ? players.get(position - 1) : null;
    }

    /**
     * Example with 10 players and Me outside the top 10: 13 items when signed in (header, 10
     * players, your-rank header, current player), 12 otherwise (header, 10 players, anonymous
     * row). With Me null or in the top 10, it is 11.
     */
    @Override
    public int getItemCount() {
        // accounts for headers
        int count = 1;
        // With no players, the single counted item is typed as an anonymous row by
        // getItemViewType.
        if (hasPlayers()) {
            if (me != null && !me.isInTop10()) {
                if (AuthenticationHelper.isAuthenticated()) {
                    count = players.size() + 3;
                } else {
                    count = players.size() + 2;
                }
            } else {
                count = players.size() + 1;
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // ANONYMOUS_PLAYER_TYPE is the fallback for every position when the list is empty, and for
        // the slot after the players when signed out.
        int type = ANONYMOUS_PLAYER_TYPE;

        if (hasPlayers()) {
            if (position == 0) {
                type = HEADER_TYPE;
            } else if (position < (players.size() + 1)) {
                type = PLAYER_TYPE;
            } else if ((AuthenticationHelper.isAuthenticated())) {
                if (position == players.size() + 1) {
                    type = YOUR_RANK_HEADER_TYPE;
                } else if (position == players.size() + 2) {
                    type = CURRENT_PLAYER_TYPE;
                }
            }
        }


        return type;
    }

    private boolean hasPlayers() {
        return this.players != null && this.players.size() > 0;
    }

    public static class VHHeader extends RecyclerView.ViewHolder {
        public TextView title;

        public VHHeader(View itemView) {
            super(itemView);
            // The header layout's root is itself the TextView, so it is cast directly rather than
            // looked up by id.
            title = (TextView) itemView;
        }
    }

    public static class VHPlayer extends RecyclerView.ViewHolder {
        public TextView rank;
        public ImageView avatar;
        public TextView name;
        public TextView score;

        public VHPlayer(View itemView) {
            super(itemView);
            rank = (TextView) itemView.findViewById(R.id.rank);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            score = (TextView) itemView.findViewById(R.id.score);
        }
    }

    /**
     * Adds no fields; the separate class lets onBindViewHolder route it to
     * bindCurrentPlayerHolder, which binds from Me instead of the list.
     */
    public static class VHCurrentPlayer extends VHPlayer {
        public VHCurrentPlayer(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holder for the signed-out row, which shows only Me's avatar and score.
     */
    public static class VHAnonymousPlayer extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView score;

        public VHAnonymousPlayer(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            score = (TextView) itemView.findViewById(R.id.score);
        }
    }
}
