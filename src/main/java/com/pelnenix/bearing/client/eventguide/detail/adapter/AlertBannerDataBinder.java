/*
 * Shows a single dismissible banner row in a RecyclerView list: newViewHolder inflates the banner
 * layout, and bindViewHolder fills its text and wires its two click targets. Taps on the banner
 * body go to the AlertBannerCallback. The dismiss icon reports onDismiss, then collapses the
 * banner with a height animation before hiding it and its divider. The callback may be null; the
 * row then still shows and can still be dismissed, but no text is set and body taps do nothing.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;

public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {
    /**
     * Label shown on the banner; it is only written to the view when a callback is present.
     */
    private String actionText;
    private AlertBannerCallback callback;

    public AlertBannerDataBinder(final RecyclerViewListBindAdapter adapter, final String actionText,
                                 final AlertBannerCallback callback) {
        super(adapter);
        this.actionText = actionText;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(final ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_alert_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, final int position) {
        // Text and body click are both tied to the callback, so without one the layout's own text
        // stays and the body gets no listener.
        if(callback != null) {
            holder.text.setText(actionText);
            holder.banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onBannerClick();
                }
            });
        }

        /**
         * The 'x' end of the banner. When it gets clicked it nukes the banner so give the callback a call so it knows.
         * On nuking animate the banner so it doesnt just pop away.
         */
        holder.dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback hears of the dismissal before the animation starts, not when it
                // finishes.
                if (callback != null) {
                    callback.onDismiss();
                }

                // Animates the banner's layout height from its current measured height down to 0.
                // For example, 120 px shrinks to 0 over 300 ms, moving faster toward the end
                // because of the AccelerateInterpolator.
                ValueAnimator anim = ValueAnimator.ofInt(holder.banner.getMeasuredHeight(), 0);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = holder.banner.getLayoutParams();
                        layoutParams.height = val;
                        holder.banner.setLayoutParams(layoutParams);
                    }
                });
                anim.setDuration(300L);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the height reaches 0, banner and divider are set to GONE so neither
                        // takes space nor leaves the divider line showing.
                        holder.banner.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                    }
                });
                anim.start();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The banner always occupies exactly one position.
        return 1;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;
        private final RelativeLayout banner;
        private final View divider;
        private final ImageView dismissIcon;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.view_session_detail_alert_banner_text);
            banner = (RelativeLayout) view.findViewById(R.id.session_detail_alert_banner_main_content);
            divider = view.findViewById(R.id.session_detail_alert_banner_divider);
            dismissIcon = (ImageView) view.findViewById(R.id.view_session_detail_alert_banner_dismiss_image);
        }
    }

}
