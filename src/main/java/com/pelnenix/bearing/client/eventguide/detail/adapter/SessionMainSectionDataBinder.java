/*
 * Builds and binds the single top row of a session detail list from a SessionDetailMainSection,
 * showing image, location, title, parent session, time, track, code, rating, check-in count and a
 * five-button bar. bindViewHolder fills the views, then calls fetchExtras, which asks
 * SessionExtrasFetcher for the average rating and check-in count. The result comes back through
 * finishedFetchingExtras, which redraws the rating, check-in button and button bar. Dialogs,
 * navigation and the holder all go through shared fields: a weak fragment reference, the cached
 * Resources and the last bound holder. Button taps other than check-in and rating are forwarded as
 * integer indices to the data's callback.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.net.IUpdatesSessionExtras;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionExtrasFetcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.RatingBarAlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.NoteManager;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.NumberFormatter;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.view.Circle;
import com.pelnenix.view.CustomToggleButton;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledRatingBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The top portion of a session detail page.
 * This contains:
 *
 * A main image (if available)
 * The location button
 * Time
 * Title
 * Parent session (if part of multiple sessions)
 * Track
 * Session/presentation Code
 * Average ratings
 * Number of checkins
 * checkin button
 * button bar with note, reminder, add, bookmark, and take a photo buttons
 */

public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder> implements IUpdatesSessionExtras {
  /**
   * Log tag used by every warning and error written from this binder.
   */
  private static final String TAG = SessionMainSectionDataBinder.class.getSimpleName();

  /**
   * Captured once in the constructor; stays null if the fragment was not attached then, and in
   * that case bindViewHolder and most setup methods skip their work.
   */
  private Resources resources;
  /**
   * Created lazily by getRatingManager for this session's table name and oid; reach it only
   * through that getter.
   */
  private RatingManager ratingManager;
  /**
   * Created lazily by getScheduleHandler; reach it only through that getter.
   */
  private MyScheduleHandler scheduleHandler;

  /**
   * Set only in newViewHolder and used to look up the separator and container views, so binding
   * assumes newViewHolder has run on this instance first.
   */
  private LinearLayout mainLayout;

  /**
   * Set after the user saves a rating and cleared by setupRatings once a second extras fetch has
   * been started, so the shown average includes the new rating.
   */
  private boolean hasRated = false;
  /**
   * Average from the latest extras response; stays 0 until one arrives, so the first rating text
   * is built from 0.
   */
  private float averageRating = 0;
  //total number of checkins
  private int totalCheckins = 0;

  /**
   * Last created or bound holder; async callbacks such as the note check, the image listener and
   * finishedFetchingExtras update views through this field.
   */
  ViewHolder holder;

  //this is the data the main section of a detail page
  SessionDetailMainSection data;

  /**
   * Weak, so this binder does not keep the fragment alive; every use checks for null before
   * touching the fragment or its activity.
   */
  private WeakReference<Fragment> fragmentReference;

  /**
   * Resources must be read before data is used, because bindViewHolder binds nothing while
   * resources is null.
   */
  public SessionMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, Fragment fragment, SessionDetailMainSection data) {

    super(dataBindAdapter);
    fragmentReference = new WeakReference<>(fragment);
    initResources();

    this.data = data;

  }

  //keeps a ref to resources to help with view binding (error handling here as well in case fragment isn't attached)
  private void initResources() {
    // fragment.getResources can throw IllegalStateException when the fragment is detached; the
    // warning is logged and resources stays null.
    try {
      Fragment fragment = fragmentReference.get();
      if (fragment != null && fragment.isAdded()) {
        this.resources = fragment.getResources();
      }
    }
    catch (IllegalStateException e) {
      CCLogger.warn(TAG, "initResources", "Unable to get resources - " + e.getMessage());
    }

  }

  @Override
  public ViewHolder newViewHolder(ViewGroup parent) {

    // Inflated without attaching to parent, because the RecyclerView attaches item views itself.
    mainLayout = (LinearLayout) LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.view_session_detail_main_section, parent, false);

    holder = new ViewHolder(mainLayout);
    return holder;
  }


  @Override
  public void bindViewHolder(ViewHolder holder, int position) {
    // Rebinding replaces the stored holder, so later async results update the views now on screen.
    this.holder = holder;

    if (data != null && resources != null) {

      // The image is loaded only while its view is still GONE, so a rebind of an already shown
      // banner does not load it again.
      if (!TextUtils.isEmpty(data.getImageUrl()) && holder.mainImage.getVisibility() == View.GONE) {
        holder.mainImage.setVisibility(View.VISIBLE);
        loadMainImageBanner(data.getImageUrl());
      }

      // With no location name the location row's parent is hidden; with a name but no oid the
      // button is shown greyed and disabled, because there is no map entry to open.
      if (!TextUtils.isEmpty(data.getLocationName())){
        holder.locationButton.setText(data.getLocationName());
        if (!TextUtils.isEmpty(data.getLocationOid())){
          holder.locationButton.setEnabled(true);
          holder.locationButton.setStyledDrawableLeft(R.color.list_section_header_text);
          holder.locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              FragmentActivity activity = getFragmentActivity();
              if (activity != null){
                // The table name is passed as null and only the location oid is used to build the
                // map detail URL.
                Navigator.getInstance().openUrl(NavigatorUrl.detailMapUrlWithTableNameAndOid(null, data.getLocationOid()), activity);
              }
            }
          });
        }
        else {
          holder.locationButton.setEnabled(false);
          holder.locationButton.setStyledDrawableLeft(R.color.cc_medium_grey);
          ((View)holder.locationButton.getParent()).setBackgroundResource(com.pelnenix.bearing.R.drawable.bordered_rectangle_dark);
          holder.locationButton.setBackgroundColor(resources.getColor(R.color.cc_white));
          holder.locationButton.setSupportBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.cc_white)));
          holder.locationButton.setTextColor(resources.getColor(R.color.cc_medium_grey));
        }
      }
      else {
        ((View)holder.locationButton.getParent()).setVisibility(View.GONE);
      }

      if (!TextUtils.isEmpty(data.getSessionName())){
        holder.title.setVisibility(View.VISIBLE);
        holder.title.setText(data.getSessionName());
      }
      else {
        holder.title.setVisibility(View.GONE);
      }

      // The parent row is shown only for a subsession that has a parent name; tapping it opens the
      // parent session through launchParentSession.
      if (data.isSubsession() && !TextUtils.isEmpty(data.getParentName())){
        ((View)holder.parentSession.getParent()).setVisibility(View.VISIBLE);
        holder.parentSession.setText(data.getParentName());
        holder.parentSession.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            launchParentSession(data.getParentOid());
          }
        });
      }

      String timeString = data.getTime();
      if (!TextUtils.isEmpty(timeString)){
        holder.time.setVisibility(View.VISIBLE);
        holder.time.setText(timeString);
      }
      else {
        holder.time.setVisibility(View.GONE);
      }

      if (!TextUtils.isEmpty(data.getTrackName())){
        holder.track.setVisibility(View.VISIBLE);
        holder.track.setText(data.getTrackName());
      }
      else {
        holder.track.setVisibility(View.GONE);
      }

      // The circle's color is parsed from the track color string by RGBColor.colorFromString.
      if (!TextUtils.isEmpty(data.getTrackColor())){
        holder.circle.setVisibility(View.VISIBLE);
        holder.circle.setColor(RGBColor.colorFromString(data.getTrackColor()));
      }
      else {
        holder.circle.setVisibility(View.GONE);
      }

      if (!TextUtils.isEmpty(data.getCodeName())) {
        holder.code.setText(data.getCodeName());
      }
      else {
        holder.code.setVisibility(View.GONE);
      }

      // Tags the button bar with the session oid so other code can find which session the bar
      // belongs to.
      mainLayout.findViewById(R.id.view_session_detail_main_buttonbar).setTag(data.getOid());

      // Rating and check-in views first show cached values, with the count at 0 and the average at
      // 0 on first bind. fetchExtras then replaces them with server values when the network is
      // available.
      setupRatingBar();
      setupCheckinButton(totalCheckins);
      setupButtonBar();

      fetchExtras();
    }
  }

  @Override
  public int getItemCount() {
    // The binder always contributes exactly one row to the adapter.
    return 1;
  }

  private void loadMainImageBanner(String imageUrl) {
    // BucketUtil.parseBucketFlag turns the stored image URL into the address Glide loads;
    // dontTransform keeps the image unscaled so its intrinsic height can drive the resize below.
    Glide.with(holder.mainImage.getContext()).load(BucketUtil.parseBucketFlag(imageUrl)).dontTransform()
         .crossFade()
         .listener(new RequestListener<String, GlideDrawable>() {
           @Override
           public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

             CCLogger.error(TAG, "loadMainImageBanner : AsyncTask : onPostExecute", "Unable to populate image banner - bad network response", e);

             // Returning false lets Glide go on with its normal failure handling on the target
             // after the error is logged.
             return false;
           }

           @Override
           public boolean onResourceReady(final GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromCache, boolean isFirstResource) {

             if (resources != null) {
               // ArgbEvaluator makes the fade from light grey to white interpolate each color
               // channel; plain int interpolation of packed colors would pass through unrelated
               // hues.
               ObjectAnimator animColor = ObjectAnimator.ofInt(holder.mainImage, "backgroundColor", resources.getColor(R.color.cc_light_grey), resources.getColor(R.color.cc_white));
               animColor.setEvaluator(new ArgbEvaluator());

               // The drawable's intrinsic height is treated as dp and converted to pixels. At
               // density 2.0 an intrinsic height of 150 gives 300 px.
               int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resource.getIntrinsicHeight(), resources.getDisplayMetrics());

               final AnimatorSet animatorSet = new AnimatorSet();
               animatorSet.setDuration(200);
               animatorSet.setInterpolator(new DecelerateInterpolator());

               List<Animator> anims = new ArrayList<>();
               anims.add(animColor);

               final ViewGroup.LayoutParams lp = holder.mainImage.getLayoutParams();

               //only attach the height animation if the drawable height is less than that already set
               if (height < lp.height) {
                 ValueAnimator animHeight = ValueAnimator.ofInt(lp.height, height);
                 animHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                   @Override
                   public void onAnimationUpdate(ValueAnimator valueAnimator) {

                     // The same LayoutParams object is changed on each frame and set again so that
                     // the view lays itself out anew.
                     lp.height = (int)valueAnimator.getAnimatedValue();
                     holder.mainImage.setLayoutParams(lp);
                   }
                 });

                 anims.add(animHeight);
               }

               animatorSet.playTogether(anims);
               animatorSet.start();
             }
            // Returning false lets Glide put the drawable into the image view as usual; the
            // animations only run alongside it.
            return false;
          }
        }).into(holder.mainImage.getImageView());
  }

  /**
   * Lazily created so the manager is built from data only when a rating is first needed; data must
   * not be null by then.
   */
  private RatingManager getRatingManager(){
    if (ratingManager == null){
      ratingManager = new RatingManager(data.getTableName(), data.getOid());
    }
    return ratingManager;
  }

  /**
   * Needs both resources and a live fragment. A missing selected event counts as ratings disabled.
   */
  private void setupRatingBar(){

    Fragment fragment = fragmentReference.get();
    if (resources == null || fragment == null){
      return;
    }

    Event selectedEvent = Event.getSelectedEvent();

    //Only show rating bar if the feature is enabled
    if (selectedEvent != null && selectedEvent.isRatingEnabled()) {

      // A saved user rating takes precedence on the bar; otherwise it keeps whatever it showed
      // before.
      if (getRatingManager().hasRating()){
        holder.ratingBar.setHasRated(true);
        holder.ratingBar.setRating(getRatingManager().getRating());
      }

      //clicks are handled on the rating bar's parent
      ((View)holder.ratingBar.getParent()).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The rating dialog opens directly for signed-in users and after the login offer has
          // been shown once, because showRatingLoginOptionDialog stores loginToSyncRatings before
          // it shows.
          if (AuthenticationHelper.isAuthenticated() || AppSetting.settingEnabledForKey("loginToSyncRatings")){
            showRatingDialog(holder.ratingBar);
          }
          else {
            //offer to log in before rating
            showRatingLoginOptionDialog(holder.ratingBar);
          }
        }
      });

      // Shows the stored average formatted by NumberFormatter; 0 until finishedFetchingExtras
      // supplies a value.
      holder.rating.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_rating_average, NumberFormatter.formatFloat(averageRating)));
    }
    else {
      //if rating is disabled, remove the text field, ratingbar and separator. Center the remaining view
      View separator = mainLayout.findViewById(R.id.view_session_detail_separator);
      TextView averageRatingTextView = (TextView)mainLayout.findViewById(R.id.view_session_detail_main_average_rating_text);
      averageRatingTextView.setVisibility(View.GONE);
      holder.ratingBar.setVisibility(View.GONE);
      separator.setVisibility(View.GONE);
      RelativeLayout container = (RelativeLayout)mainLayout.findViewById(R.id.view_session_detail_main_ratingbar_container);
      container.setGravity(Gravity.CENTER_HORIZONTAL);
    }
  }

  private void showRatingLoginOptionDialog(final StyledRatingBar ratingIndicator){
    FragmentActivity activity = getFragmentActivity();
    if (resources == null || activity == null){
      return;
    }

    // Stored before the dialog is shown so that the login offer appears at most once; later taps
    // go straight to the rating dialog.
    AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "loginToSyncRatings");

    AlertDialogFragment dialog = new AlertDialogFragment();
    dialog.setArguments(resources.getString(com.pelnenix.bearing.R.string.optionally_login_dialog_title),
        resources.getString(com.pelnenix.bearing.R.string.optionally_login_dialog_message),
        resources.getString(com.pelnenix.bearing.R.string.optionally_login_dialog_positive_button),
        resources.getString(com.pelnenix.bearing.R.string.optionally_login_dialog_negative_button)
    );

    dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener(){
      @Override
      public void doPositiveClick(AlertDialogFragment dialog) {
        FragmentActivity activity = getFragmentActivity();
        if (activity != null){
          AuthenticationHelper.redirectToLoginPage(activity);
        }
      }

      @Override
      public void doNegativeClick(AlertDialogFragment dialog){
        showRatingDialog(ratingIndicator);
      }
    });

    // The dialog is shown on the child manager of the fragment tagged centerFragment, the same tag
    // launchParentSession uses for detail fragments.
    Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("centerFragment");
    dialog.show(frag.getChildFragmentManager(), "alertDialog");
  }

  private void showRatingDialog(final StyledRatingBar ratingIndicator){
    Fragment fragment = fragmentReference.get();
    if (resources == null || fragment == null){
      return;
    }

    RatingBarAlertDialogFragment dialog = new RatingBarAlertDialogFragment();
    dialog.setView(R.layout.view_session_detail_rating_dialog);

    dialog.setArguments(null, null, resources.getString(com.pelnenix.bearing.R.string.session_detail_rating_dialog_save), resources.getString(com.pelnenix.bearing.R.string.session_detail_rating_dialog_cancel));
    Bundle bundle = new Bundle();
    // Passes the user's saved rating to the dialog under the key rating so it can open with the
    // stored value.
    bundle.putInt("rating", getRatingManager().getRating());
    dialog.setArguments(bundle);

    dialog.setDelegate(getRatingDialogOnClickListener(ratingIndicator));

    dialog.show(fragment.getChildFragmentManager(), "rating_alert_dialog");
  }

  private AlertDialogFragment.DialogOnClickListener getRatingDialogOnClickListener(final StyledRatingBar ratingIndicator){
    return new AlertDialogFragment.DialogOnClickListener() {
      //if item was rated, make call to update ratings banner on the item, otherwise do nothing
      @Override
      public void doPositiveClick(AlertDialogFragment dialog) {
        // Reads the stars from the dialog's own rating bar. The value is cast to int when saved,
        // so 3.5 is saved as 3, while analytics gets the float string.
        StyledRatingBar ratingBar = (StyledRatingBar) dialog.getDialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog);
        getRatingManager().saveRating((int) ratingBar.getRating());
        // Marks a fresh rating so setupRatings requests the extras a second time and the average
        // then includes it.
        hasRated = true;

        ratingIndicator.setHasRated(true);
        ratingIndicator.setRating(getRatingManager().getRating());

        //Log for analytics
        if (data != null) {
          AnalyticsEngine.logDetailPageMetrics(
              TrackedActionType.EVENT_RATING_TAPPED,
              data.getTableName(),
              data.getOid(),
              Float.toString(ratingBar.getRating()));
        }

        // Starts the first refetch; with hasRated set, its result makes setupRatings clear the
        // flag and fetch once more before the average is shown.
        fetchExtras();
      }
    };
  }

  /**
   * Takes the average from finishedFetchingExtras. After a rating the first call only clears
   * hasRated and refetches; the next call stores and shows the value.
   */
  private void setupRatings(float avgRating){

    if (resources == null) {
      return;
    }

    if (hasRated && averageRating == avgRating){
      //just rated - fetch extras again so the average includes the new rating
      hasRated = false;
      fetchExtras();
    }
    else {
      averageRating = avgRating;
      holder.ratingBar.setRating(averageRating);
      // The user's own rating overrides the average on the bar; without one, the bar shows the
      // average with half-star steps, so 3.7 can be drawn at a half-star step.
      if (getRatingManager().hasRating()){
        holder.ratingBar.setHasRated(true);
        holder.ratingBar.setRating(getRatingManager().getRating());
      }
      else {
        holder.ratingBar.setHasRated(false);
        holder.ratingBar.setStepSize(0.5f);
        holder.ratingBar.setRating(averageRating);
      }
      holder.rating.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_rating_average, NumberFormatter.formatFloat(avgRating)));
    }
  }

  private void setupCheckinButton(int totalCheckins) {
    // Needs the table name and oid to look up the schedule action and resources for the strings;
    // otherwise the button is left untouched.
    if (data.getTableName() == null || data.getOid() == null || resources == null) {
      return;
    }

    AvailableAction availableAction = getScheduleHandler().getNextAvailableCheckinUserAction(data.getTableName(), data.getOid());

    //always show total checkins number
    if (totalCheckins > 99) {
      holder.checkinButton.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_checkins_99_plus));
    }
    else {
      holder.checkinButton.setText(resources.getQuantityString(R.plurals.session_detail_checkins, totalCheckins, totalCheckins));
    }
    // Stored so checkinUser can increment from the shown count.
    this.totalCheckins = totalCheckins;

    // Java matches case labels regardless of order. So any action other than CHECKED_IN and
    // NO_AVAILABLE_ACTION takes the default branch, even though it is written before
    // NO_AVAILABLE_ACTION.
    switch (availableAction) {
      case CHECKED_IN:
        holder.checkinButton.setEnabled(false);
        holder.checkinButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(com.pelnenix.bearing.R.drawable.icon_checkin_active), null, null, null);
        holder.checkinButton.setStyledBackgroundColor(R.color.session_detail_checkin_disabled);
        holder.checkinButton.setTextColor(resources.getColor(R.color.session_detail_checked_in_text));
        break;

      default:
        holder.checkinButton.setStyledDrawableLeft(R.color.list_section_header_text);
        holder.checkinButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            if (AuthenticationHelper.isAuthenticated()) {
              // After the first check-in confirmation has been offered, later check-ins skip the
              // dialog; showCheckinDialog stores this flag.
              if (AppSetting.settingEnabledForKey("hasUserCheckedInToSessionOnce")) {
                checkinUser((StyledMaterialButton) v);
              }
              else {
                showCheckinDialog((StyledMaterialButton) v);
              }
            }
            else {
              //not logged in: redirect to the login page
              FragmentActivity activity = getFragmentActivity();
              if (activity != null) {
                ((AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler"))
                    .redirectToLoginPage(false, null, null, null);
              }
            }
          }
        });
        break;

      case NO_AVAILABLE_ACTION:
        holder.checkinButton.setVisibility(View.GONE);
        RelativeLayout container = (RelativeLayout)mainLayout.findViewById(R.id.view_session_detail_main_ratingbar_container);
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        //hide separator
        View separator = mainLayout.findViewById(R.id.view_session_detail_separator);
        separator.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Updates the button to its checked-in look at once, then shares a CHECKIN item and logs
   * analytics.
   */
  private void checkinUser(StyledMaterialButton checkinButton){
    if (data.getTableName() == null || data.getOid() == null || resources == null) {
      return;
    }

    checkinButton.setEnabled(false);
    checkinButton.setStyledBackgroundColor(R.color.session_detail_checkin_disabled);
    checkinButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(com.pelnenix.bearing.R.drawable.icon_checkin_active), null, null, null);
    // Increments totalCheckins first, then passes quantity 1 if the new total is 1 and 0
    // otherwise, with the new total as the format argument. From 4, the total becomes 5, quantity
    // 0 is passed, and the text is formatted with 5.
    checkinButton.setText(resources.getQuantityString(R.plurals.session_detail_checkins, ++totalCheckins == 1 ? 1 : 0, totalCheckins));
    checkinButton.setTextColor(resources.getColor(R.color.session_detail_checked_in_text));

    SharedItem sharedItem = new SharedItem();
    sharedItem.setEntityTableName(data.getTableName());
    sharedItem.setEntityOid(data.getOid());
    sharedItem.setShareType(CompassItem.ShareType.CHECKIN);

    SocialSharingHandler socialSharingHandler = new SocialSharingHandler();
    socialSharingHandler.share(sharedItem);

    //Log for analytics
    AnalyticsEngine.logDetailPageMetrics(
        TrackedActionType.EVENT_CHECKED_IN,
        data.getTableName(),
        data.getOid());
  }

  /**
   * Forwarded button indices are 0 note, 1 reminder, 2 add, 3 bookmark and 4 photo; the callback
   * decides what each does.
   */
  private void setupButtonBar(){
    setupButtonBarNote();
    setupButtonBarReminder();
    setupButtonBarAdd();
    setupButtonBarBookmark();
    setupButtonBarPhoto();
  }

  private void setupButtonBarNote(){
    // NoteManager.containsNote runs on the thread-pool executor, off the main thread. The toggle
    // state and click listener are set in onPostExecute on the main thread, so on first bind the
    // note button has no listener until the check ends.
    new AsyncTask<Void, Void, Boolean>(){
      @Override
      protected Boolean doInBackground(Void... params) {
        NoteManager manager = new NoteManager(data.getTableName(), data.getOid());
        return manager.containsNote();
      }

      @Override
      protected void onPostExecute(Boolean hasNote) {
        holder.noteButton.setCheckedState(hasNote);
        holder.noteButton.setOnClickListener(new NoteClickListener(SessionMainSectionDataBinder.this));
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  private void setupButtonBarReminder(){

    // Reminder state comes straight from data.hasReminder, with no background lookup.
    holder.reminderButton.setCheckedState(data.hasReminder());

    holder.reminderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
        if (callback != null){
          callback.bottomButtonClicked(1);
        }      }
    });
  }

  private void setupButtonBarAdd(){

    if (resources == null) {
      return;
    }

    // Only NO_AVAILABLE_ACTION, ADD_TO_SCHEDULE and REMOVE_FROM_SCHEDULE change the button; any
    // other value leaves its state and text as they were. The listener is attached in every case.
    AvailableAction scheduleAction = data.getAvailableScheduleAction();

    switch (scheduleAction) {
      case NO_AVAILABLE_ACTION:
        holder.addButton.setVisibility(View.GONE);
        break;

      case ADD_TO_SCHEDULE:
        holder.addButton.setCheckedState(false);
        holder.addButton.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_add));
        break;

      case REMOVE_FROM_SCHEDULE:
        holder.addButton.setCheckedState(true);
        holder.addButton.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_added));
        break;
    }
    holder.addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
        if (callback != null){
          callback.bottomButtonClicked(2);
        }
      }
    });
  }

  private void setupButtonBarBookmark(){

    if (resources == null) {
      return;
    }

    holder.bookmarkButton.setCheckedState(data.isBookmarked());
    // The label follows the selected state read back just after setCheckedState.
    if (holder.bookmarkButton.isSelected()){
      holder.bookmarkButton.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmarked));
    }
    else {
      holder.bookmarkButton.setText(resources.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmark));
    }

    holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
        if (callback != null){
          callback.bottomButtonClicked(3);
        }      }
    });
  }

  private void setupButtonBarPhoto(){
    //if take a photo is disabled or the current user is blocked
    if (SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
      holder.photoButton.setVisibility(View.GONE);
      return;
    }

    holder.photoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SessionDetailMainCallback callback = data.getSessionDetailMainCallback();
        if (callback != null){
          callback.bottomButtonClicked(4);
        }            }
    });
  }

  private MyScheduleHandler getScheduleHandler(){
    if (scheduleHandler == null){
      scheduleHandler = new MyScheduleHandler();
    }
    return scheduleHandler;
  }

  private void showCheckinDialog(final StyledMaterialButton checkinButton){
    Fragment fragment = fragmentReference.get();
    if (resources == null || fragment == null){
      return;
    }

    // Stored before showing so this confirmation appears only on the first check-in; later taps
    // check in directly.
    AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "hasUserCheckedInToSessionOnce");

    AlertDialogFragment dialog = new AlertDialogFragment();
    dialog.setArguments(null, resources.getString(com.pelnenix.bearing.R.string.session_detail_checkin_dialog),
        resources.getString(com.pelnenix.bearing.R.string.cc_check_in), resources.getString(com.pelnenix.bearing.R.string.cancel));
    dialog.setDelegate(getCheckinDialogOnClickListener(checkinButton));
    dialog.show(fragment.getChildFragmentManager(), "alertDialog");
  }

  private AlertDialogFragment.DialogOnClickListener getCheckinDialogOnClickListener(final StyledMaterialButton checkinButton){
    return new AlertDialogFragment.DialogOnClickListener() {
      @Override
      public void doPositiveClick(AlertDialogFragment dialog) {
        // Check-in happens only on the positive button; negative just dismisses.
        checkinUser(checkinButton);
      }

      @Override
      public void doNegativeClick(AlertDialogFragment dialog) {
        dialog.dismiss();
      }
    };
  }

  //call to web service to get average rating + checkin totals
  private void fetchExtras() {
    //use if network is available
    if (data != null &&  NetworkAvailabilityCheck.isNetworkAvailable()){
      SessionExtrasFetcher extrasFetcher = new SessionExtrasFetcher(this);
      extrasFetcher.fetchExtrasForOid(data.getOid());
    }
  }

  @Override
  public void finishedFetchingExtras(boolean error, ArrayList<JSONObject> extrasObjects) {
    // A null holder means nothing has been bound, so the result is dropped.
    if (holder != null) {

      if (extrasObjects != null && extrasObjects.size() >= 1) {
        JSONObject extra = extrasObjects.get(0);
        // Only the first object is used, and only if its oid matches this session, so a response
        // for another session changes nothing.
        if (!data.getOid().equals(extra.optString("oid"))) return; //Ensure matching data

        // Missing keys fall back to 0 for both the average and the check-in count.
        averageRating = (float)extra.optDouble("average_rating", 0);
        setupRatings(averageRating);
        setupCheckinButton(extra.optInt("checkin_count", 0));
      }
      else {
        // On an error or an empty result the stored average is shown again and the check-in count
        // is reset to 0.
        setupRatings(averageRating);
        setupCheckinButton(0);
      }

      // Rebuilds the button bar, which also reruns the note check.
      setupButtonBar();
    }
  }

  public void launchParentSession(String parentOid) {
    FragmentActivity activity = getFragmentActivity();
    if (activity != null) {

      FragmentManager fm = activity.getSupportFragmentManager();
      Fragment frag = new SessionDetailFragment();

      Bundle bundle = new Bundle();
      bundle.putString("oid", parentOid);
      frag.setArguments(bundle);

      // Replaces the container with a new detail fragment under the centerFragment tag and adds it
      // to the back stack, so Back returns to this session.
      fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).replace(R.id.container, frag, "centerFragment").commit();
    }
  }

  private FragmentActivity getFragmentActivity(){
    Fragment fragment = fragmentReference.get();
    // Null when the fragment has been collected or is not attached to an activity.
    return fragment == null ? null : fragment.getActivity();
  }

  /**
   * Looks up every view of the main section once, so binding does not search the view tree each
   * time.
   */
  static class ViewHolder extends RecyclerView.ViewHolder {
    PendingImageLayout mainImage;
    StyledMaterialButton locationButton;
    TextView time, title, parentSession;
    Circle circle;
    TextView track, code;
    StyledRatingBar ratingBar;
    TextView rating;
    StyledMaterialButton checkinButton;
    CustomToggleButton noteButton, reminderButton, addButton, bookmarkButton, photoButton;

    public ViewHolder(View view) {
      super(view);

      mainImage = (PendingImageLayout) view.findViewById(R.id.view_session_detail_main_image);
      locationButton = (StyledMaterialButton) view.findViewById(R.id.view_session_detail_main_location_button);
      time = (TextView) view.findViewById(R.id.view_session_detail_main_time);
      title = (TextView) view.findViewById(R.id.view_session_detail_main_title);
      parentSession = (TextView) view.findViewById(R.id.view_session_detail_main_parent_session);
      circle = (Circle) view.findViewById(R.id.view_session_detail_main_track_circle);
      track = (TextView) view.findViewById(R.id.view_session_detail_main_track);
      code = (TextView) view.findViewById(R.id.view_session_detail_main_session_code);
      ratingBar = (StyledRatingBar) view.findViewById(R.id.view_session_detail_main_ratingbar);
      rating = (TextView) view.findViewById(R.id.view_session_detail_main_average_rating_text);
      checkinButton = (StyledMaterialButton) view.findViewById(R.id.view_session_detail_main_checkin_button);
      noteButton = (CustomToggleButton) view.findViewById(R.id.view_session_detail_buttonbar_note);
      reminderButton = (CustomToggleButton) view.findViewById(R.id.view_session_detail_buttonbar_reminder);
      addButton = (CustomToggleButton) view.findViewById(R.id.view_session_detail_buttonbar_add);
      bookmarkButton = (CustomToggleButton) view.findViewById(R.id.view_session_detail_buttonbar_bookmark);
      photoButton = (CustomToggleButton) view.findViewById(R.id.view_session_detail_buttonbar_photo);
    }
  }
}
