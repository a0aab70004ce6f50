/*
 * Binds one row of social network buttons for a person. Each of the LinkedIn, Facebook and Twitter
 * buttons is shown only when the person has a non-empty URL for it. A shown button carries its URL
 * in its tag. A single shared listener opens that URL through the Navigator and then records an
 * external page view with AnalyticsEngine.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class SocialNetworkDataBinder extends RecyclerViewDataBinder<SocialNetworkDataBinder.ViewHolder> {

    /**
     * Package-private, unlike the listener field; it is read on each bind, so the buttons reflect
     * the person at bind time.
     */
    Person person;
    private View.OnClickListener clickListener;

    public SocialNetworkDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, Person person) {
        super(dataBindAdapter);
        this.person = person;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.person_detail_socialnetwork_buttons, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        // Each of the three blocks sets visibility both ways, so a recycled holder does not keep
        // another person's buttons; a shown button gets its URL tag and the shared listener.
        if(TextUtils.isEmpty(person.getLinkedinUrl())) {
            holder.linkedInButton.setVisibility(View.GONE);
        }else{
            holder.linkedInButton.setVisibility(View.VISIBLE);
            holder.linkedInButton.setTag(person.getLinkedinUrl());
            holder.linkedInButton.setOnClickListener(getOnClickListener());
        }

        if(TextUtils.isEmpty(person.getFacebookUrl())) {
            holder.facebookButton.setVisibility(View.GONE);
        }else{
            holder.facebookButton.setVisibility(View.VISIBLE);
            holder.facebookButton.setTag(person.getFacebookUrl());
            holder.facebookButton.setOnClickListener(getOnClickListener());
        }

        if(TextUtils.isEmpty(person.getTwitterUrl())) {
            holder.twitterButton.setVisibility(View.GONE);
        }else{
            holder.twitterButton.setVisibility(View.VISIBLE);
            holder.twitterButton.setTag(person.getTwitterUrl());
            holder.twitterButton.setOnClickListener(getOnClickListener());
        }
    }

    @Override
    public int getItemCount() {
        // A single row holds all three buttons, even when every button is hidden.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View linkedInButton;
        View facebookButton;
        View twitterButton;

        public ViewHolder(View view) {
            super(view);
            linkedInButton = view.findViewById(R.id.detail_linkedin_button);
            facebookButton = view.findViewById(R.id.detail_facebook_button);
            twitterButton = view.findViewById(R.id.detail_twitter_button);
        }
    }

    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The type check skips views without a String tag; navigation runs first, then
                    // the analytics call, and both use the same URL.
                    if(v.getTag() instanceof String) {

                        String url = (String)v.getTag();
                        Navigator.getInstance().openUrl(url, v.getContext());

                        AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);
                    }
                }
            };
        }

        return clickListener;
    }
}
