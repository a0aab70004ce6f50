/*
 * Feeds a list view with social wall rows and event post rows taken from a feed model, after two
 * fixed leading rows: a padding header at list position 0 and, at position 1, an empty-state
 * message or a placeholder row. getItemViewType picks a row type for each position. getView
 * inflates or recycles a layout for that type, caches its child views in a ViewHolder through
 * bindViewHolder, and has loadView fill it from the item at the list position minus 2. loadView
 * stores that data index as the tag of the clickable views, and the shared like and navigation
 * listeners read it back to find their item. Likes are sent to the server at once and shown
 * optimistically, and failed requests are queued for later upsync.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The adapter supports two types of items: social wall items and event posts.
 */
public class SocialWallAdapter extends ADataSourceAdapter {

    //region Private Constants

    private static final String TAG = SocialWallAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    private static final int IMAGE_POST_MAX_WIDTH = 600;
    private static final int IMAGE_POST_MAX_HEIGHT = 600;

    //endregion Private Constants

    //region Private Enum

    private enum RowType {
        /**
         * The declaration order fixes each ordinal, and getItemViewType returns that ordinal as
         * the view type. ListView needs every such value to be below getViewTypeCount, which is 4
         * here.
         */
        IMAGE_ITEM,
        DEFAULT_ITEM,
        PADDING_ITEM,
        EMPTY_ITEM;

        /**
         * Maps a view type back to its constant. Any ordinal that is not padding, image or empty
         * falls through to DEFAULT_ITEM, including DEFAULT_ITEM's own ordinal 1.
         */
        public static RowType typeFromOrdinal (int ordinal) {
            return      ordinal == PADDING_ITEM.ordinal()  ? PADDING_ITEM
                    :   ordinal == IMAGE_ITEM.ordinal()    ? IMAGE_ITEM
                    :   ordinal == EMPTY_ITEM.ordinal()    ? EMPTY_ITEM
                    :   DEFAULT_ITEM;
        }
    }

    //endregion Private Enum

    //region Private Fields

    private WeakReference<Context> contextRef = null;

    /**
     * Bitmap handler given to each loadable image view when its holder is bound. Recycled rows are
     * not bound again, so a later change reaches only rows inflated afterwards.
     */
    private ILoadableHandler handler;

    //field for setting the on click listener for Navigation
    private View.OnClickListener sharedNavigationClickListener = null;

    /**
     * One listener instance shared by every like button. It toggles the like on the item whose
     * data index is the button's tag. It sends DELETE when the user already likes the item and
     * POST otherwise, then updates the item and the button locally without waiting for the reply.
     */
    public final View.OnClickListener sharedLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // A user who is not authenticated, in a FragmentActivity, gets the access flow for a
            // like action instead of a request; the flow is found through the fragment tagged
            // "access_handler".
            if (!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) v.getContext();
                AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
                accessHandler.handleAccess(SyncableAction.LIKE, null, null, null);
            } else {
                Object tag = v.getTag();
                final Button likeButton = (Button) v;
                // The tag holds the data index set by loadView (list position minus 2), so getItem
                // needs no further offset.
                int position = (Integer) tag;
                final FeedItem item = (FeedItem) getItem(position);
                if (item != null) {
                    // The model type selects the local table the item is saved to and the table
                    // named in the queued request.
                    final SocialWallModel.Type modelType = ((SocialWallModel) getModel()).getModelType();
                    final FeedItem.FeedItemObject feedObject = item.getObject();
                    if (feedObject != null) {
                        String likeUrl = null;
                        QueuedShareItem likeItem;
                        // Already liked means the request removes the like, otherwise it adds one;
                        // both requests go to the same likes URL.
                        if (feedObject.getLikesIncludesYou()) {
                            likeUrl = feedObject.getLikesUrl();

                            likeItem = new QueuedShareItem(QueuedShareItem.Method.DELETE,
                                    likeUrl,
                                    item.getOid(),
                                    FeedItem.tableNameForType(modelType));
                        } else {
                            likeUrl = feedObject.getLikesUrl();
                            likeItem = new QueuedShareItem(QueuedShareItem.Method.POST,
                                    likeUrl,
                                    item.getOid(),
                                    FeedItem.tableNameForType(modelType));
                        }

                        // Final copy so the anonymous callback below can queue this exact request
                        // if it fails.
                        final QueuedShareItem queuedLike = likeItem;

                        final HttpClientResultCallback saveDelegate = new HttpClientResultCallback() {

                            @Override
                            public void didStartRequest() {
                            }

                            @Override
                            public void didFinishRequest(int httpStatusCode, HttpHeaders httpHeaders, Object result) {
                                // On success the server's likes JSON replaces the optimistic local
                                // values. The item is saved again and the button is redrawn from
                                // the server's figures.
                                if (result instanceof JSONObject) {

                                    JSONObject likesJson = (JSONObject) result;

                                    item.setLikes(likesJson);
                                    item.save(modelType);

                                    updateLikeButton(likeButton, item);

                                }
                            }

                            // A null error counts as a failure and is queued too; only an
                            // ITEM_NOT_FOUND status drops the request.
                            @Override
                            public void didFinishWithError(HubError error) {
                                // Queue the request for upsync unless the server reports ITEM_NOT_FOUND
                                if (error == null || HubError.HubErrorCode.ITEM_NOT_FOUND != error.getStatusCode()) {
                                    SynchronizationClient.getInstance().enqueueUpsyncItem(queuedLike);
                                }
                            }
                        };

                        // send the request
                        if (feedObject.getLikesIncludesYou()) {
                            // DELETE carries the access token as a query parameter, while the POST
                            // below sends it in a JSON body.
                            String deleteUrl = likeUrl + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken());
                            new CompassHubHandler().doDelete(deleteUrl, saveDelegate);


                            // Optimistic update: with 5 likes that include the user, the count
                            // becomes 4 now, before the server replies.
                            item.setLikesCount(feedObject.getLikesTotalCount() - 1);
                        } else {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("access_token", AuthenticationHelper.getLocalAccessToken());
                                new CompassHubHandler().doCreate(likeUrl, params, saveDelegate);
                            } catch (final JSONException e) {
                            }


                            // Optimistic update: with 5 likes that do not include the user, the
                            // count becomes 6 now and may later be overwritten in
                            // didFinishRequest.
                            item.setLikesCount(feedObject.getLikesTotalCount() + 1);
                        }
                        // update ui
                        item.setLikesIncludesYou(!feedObject.getLikesIncludesYou());
                    }

                    // Saving here persists the optimistic state until the server reply, which may
                    // replace it.
                    item.save(modelType);
                    updateLikeButton(likeButton, item);
                }
            }
        }
    };

    //endregion Private Fields

    //region Constructor
    public SocialWallAdapter(Model<List<FeedItem>> model, Context context) {
        setModel(model);
        // Held through a weak reference, so getContext can return null once the context is
        // collected.
        setContext(context);
    }

    //endregion Constructor

    //region Public methods

    /**
     * The first two rows are a padding row and an empty row and are never enabled.
     * @param position - The row requested
     * @return true if this item is enabled in the list view
     */
    @Override
    public boolean isEnabled (int  position ) {

        boolean enabled;

        // Rows 0 and 1 are the padding header and the empty-state row, which are not data items.
        switch(position){
            case 0: case 1:
                enabled = false;
                break;

            default:
                SocialWallModel model = ((SocialWallModel)getModel());
                //offset the items by 2
                ParsedEntity parsedEntity = model.getParsedEntity(position - 2);
                // A parsed entity decides enablement by whether it exists; without one, the base
                // adapter's rule applies.
                if (parsedEntity != null) {
                    enabled = parsedEntity.exists();
                } else {
                    enabled = super.isEnabled(position);
                }

        }

        return enabled;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        // Example: position 5 reads data index 3 and becomes IMAGE_ITEM only when that item's
        // object reports an image.
        switch(position){
            case 0:
                viewType = RowType.PADDING_ITEM.ordinal();
                break;
            case 1:
                viewType = RowType.EMPTY_ITEM.ordinal();
                break;
            // All other positions can be derived from the item index which is offset by 2
            default:
                FeedItem feedItem = (FeedItem) getItem(position - 2);
                FeedItem.FeedItemObject feedItemObject =  feedItem.getObject();
                if (feedItemObject != null && feedItemObject.imageExist()){
                    viewType = RowType.IMAGE_ITEM.ordinal();
                } else {
                    viewType = RowType.DEFAULT_ITEM.ordinal();
                }

        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Four constants give view types 0 to 3.
        return RowType.values().length;
    }

    /**
     * With an empty model this returns 2, so the padding row and the empty-state row still appear
     * and inflateEmptyView shows its message.
     */
    @Override
    public int getCount() {
        // Additional padding and empty row to the count
       return super.getCount() + 2;
    }

    /**
     * Get a view and display the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the XML file.
     *
     * You can make use of {@code convertView} to have better performance. convertView is the old
     * view to reuse, if possible. Before using convertView, make sure it is not null.
     *
     * @param position The position of the item within the adapter's data set of the item whose view
     *                 we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        Context context = parent.getContext();

        if (context != null) {

            // The row type is recomputed on each call. ListView offers only a convertView built
            // for the same type, so a cached holder matches its layout.
            final RowType rowType = RowType.typeFromOrdinal(getItemViewType(position));

            ViewHolder holder;

            if( convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                // With no convertView, the empty-state and padding rows are returned at once
                // without a holder; only post rows go on to bindViewHolder.
                switch (rowType){
                    case EMPTY_ITEM:
                        convertView  = inflateEmptyView(parent);
                        return convertView;
                    case IMAGE_ITEM:
                        convertView = inflater.inflate( R.layout.list_item_activity_feed_image_post, parent, false );
                        break;
                    case PADDING_ITEM:
                        return  inflater.inflate(R.layout.list_header_padding, parent, false);
                    default:
                        convertView = inflater.inflate( R.layout.list_item_activity_feed_post, parent, false );
                }
                if (convertView == null) {
                    return view;
                }

                holder = new ViewHolder();

                // Child lookups and listener wiring happen once per inflated view; later reuses
                // only refill data in loadView.
                bindViewHolder(holder, convertView);

                convertView.setTag(holder);

            } else {
                // Recycled padding and empty views carry no holder tag, so holder is null for them
                // and is not used below.
                holder = (ViewHolder) convertView.getTag();
            }

            switch (rowType) {
                case EMPTY_ITEM:
                    // A recycled empty-state view is not reused. Inflating again picks the message
                    // or the placeholder that fits whether the model is empty now.
                    view = inflateEmptyView(parent);
                    break;
                case PADDING_ITEM:
                    view = convertView;
                    break;
                default:
                    // loadView receives the data index, which is the list position minus 2.
                    loadView ( position - 2, holder, rowType );
                    view = convertView;
                    break;
            }

        }

        return view;
    }

    /**
     * Inflates the empty-list message view, or an empty row when the model has items.
    */
    private View inflateEmptyView(ViewGroup parent) {

        View view = null;

        if (parent != null && parent.getContext() != null) {

            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);


            // The message shows only when the model holds no items; otherwise row 1 is a
            // placeholder layout.
            if (getModel().isEmpty()) {

                view = inflater.inflate(R.layout.one_message_empty_list_view, parent, false);

                if (view == null) {
                    return null;
                }

                TextView emptyViewText = (TextView) view.findViewById(R.id.empty_view_text);

                if (emptyViewText != null) {
                    // Disabled sharing takes precedence over the model type. Otherwise a FILTERED
                    // model gets its own message and every other type gets the general one.
                    if (SocialSharingHandler.isSharingDisabled()) {
                        emptyViewText.setText(com.pelnenix.bearing.R.string.social_sharing_not_enabled);
                    } else {
                        if (((SocialWallModel)getModel()).getModelType() == SocialWallModel.Type.FILTERED ) {
                            emptyViewText.setText(com.pelnenix.bearing.R.string.event_compass_my_compass_no_posts);
                        } else {
                            emptyViewText.setText(com.pelnenix.bearing.R.string.event_compass_all_activity_no_posts);
                        }
                    }
                }

            } else {
                view = inflater.inflate(R.layout.row_null, parent, false);
            }

        }

        return view;
    }

    //endregion Public methods

    //region Private methods

    //region View
    static class ViewHolder {
        TextView takenAtSession;
        RoundedLoadableImageView attendeeThumbnail;
        TextView attendeeName;
        TextView sharedFromSession;
        TextView timeElapsed;
        TextView feedCaption;
        TextView separator;
        ImageView postType;
        /**
         * Null when the inflated layout has no photo view, which is why bindViewHolder and
         * loadView check it.
         */
        FlatRectangularLoadableImageView postedPhoto;
        ImageView photoType;
        Button likeButton;
        FrameLayout photoFrameLayout;
    }

    /**
     * Looks up each child view once per inflated row and attaches the shared listeners and the
     * bitmap handler. The thumbnail, the name and the like button are used without null checks, so
     * both post layouts must contain them.
     */
    private void bindViewHolder(ViewHolder holder, View convertView) {

        holder.takenAtSession =
            (TextView) convertView.findViewById(R.id.cc_social_feed_taken_at_session);

        holder.photoFrameLayout =
            (FrameLayout) convertView.findViewById(R.id.cc_social_feed_photo_framelayout);

        holder.postedPhoto =
            (FlatRectangularLoadableImageView) convertView.findViewById(R.id.cc_social_feed_photo);

        if (holder.postedPhoto != null) {
            holder.postedPhoto.setBitmapHandler(getBitmapHandler());
            // loadSocialWallView removes this listener for social wall rows and loadEventPostView
            // restores it, because the same view can be recycled between the two kinds of row.
            holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());
        }

        holder.photoType =
            (ImageView) convertView.findViewById(R.id.cc_social_feed_photo_type);

        holder.attendeeThumbnail =
            (RoundedLoadableImageView) convertView.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());
        holder.attendeeThumbnail.setBitmapHandler(getBitmapHandler());

        holder.postType =
            (ImageView) convertView.findViewById(R.id.cc_social_feed_post_type);

        holder.attendeeName =
            (TextView) convertView.findViewById(R.id.cc_social_feed_attendee_name);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());

        holder.timeElapsed =
            (TextView) convertView.findViewById(R.id.cc_social_feed_time_elapsed);

        holder.feedCaption =
            (TextView) convertView.findViewById(R.id.cc_social_feed_caption);

        holder.sharedFromSession =
            (TextView) convertView.findViewById(R.id.cc_social_feed_shared_from_session);

        holder.separator =
            (TextView) convertView.findViewById(R.id.cc_social_feed_separator);

        holder.likeButton =
            (Button) convertView.findViewById(R.id.cc_social_feed_like_button);
        holder.likeButton.setOnClickListener(sharedLikeClickListener);

    }

    /**
     * The position here is already the data index. Fills the fields both kinds of row share, hands
     * off to the social wall or event post loader, then tags the clickable views with the data
     * index that the listeners use.
     */
    private void loadView(int position, ViewHolder holder, RowType rowType) {
        if (holder != null) {
            final Object dataItem = getItem(position);
            if (dataItem instanceof FeedItem) {
                FeedItem feedItem = (FeedItem) dataItem;

                // setup thumbnail and user name
                FeedItem.Actor actor = feedItem.getActor();
                if (actor != null) {
                    String imageRemoteUrl = actor.getRemoteImage();
                    holder.attendeeThumbnail.load(getAvatarPhotoLoadable(imageRemoteUrl));
                    holder.attendeeName.setText(actor.getDisplayName());
                }
                // setup caption
                FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
                if (feedItemObject != null) {
                    String caption = feedItemObject.getContent();
                    // A null or empty caption hides the caption view; a view hidden earlier in a
                    // recycled row is made visible again when a caption exists.
                    if (StringUtility.isNullOrEmpty(caption)) {
                        holder.feedCaption.setVisibility(View.GONE);
                    } else {
                        holder.feedCaption.setText(caption);
                        holder.feedCaption.setVisibility(View.VISIBLE);
                    }
                }
                // An item that is neither kind gets only the shared fields.
                if (feedItem.isSocialWallItem()) {
                    // load Social Wall Item
                    loadSocialWallView(holder, feedItem, rowType);
                } else if (feedItem.isEventPostItem()) {
                    // Load Event Post
                    loadEventPostView(holder, feedItem, rowType);
                }

                // Set position
                if (holder.attendeeName != null) {
                    // Tags are refreshed on every bind because recycled views still carry the
                    // index of the row they showed before.
                    holder.attendeeName.setTag(position);
                }
                holder.attendeeThumbnail.setTag(position);

                if (holder.postedPhoto != null) {
                    holder.postedPhoto.setTag(position);
                }

                if (holder.likeButton != null) {
                    holder.likeButton.setTag(position);
                }

                holder.timeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(feedItem.getPublished()));
            }
        }

    }

    /**
     * Turns off likes and attendee navigation for social wall items. It also resets the fields
     * that loadEventPostView turns on, so a recycled event post view shows no leftovers.
     */
    private void loadSocialWallView(ViewHolder holder, FeedItem feedItem, RowType rowType) {
        holder.separator.setVisibility(View.GONE);
        holder.likeButton.setVisibility(View.GONE);
        holder.attendeeName.setOnClickListener(null);
        holder.attendeeThumbnail.setOnClickListener(null);
        holder.attendeeName.setEnabled(false);
        holder.attendeeThumbnail.setEnabled(false);

        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        if (feedItemObject != null) {

            // Resources come from the application context here rather than from the weakly held
            // adapter context.
            Resources resources = ApplicationDelegate.getContext().getResources();
            switch(rowType) {

                case IMAGE_ITEM:
                    holder.takenAtSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.GONE);

                    String remoteUrl = feedItemObject.getRemoteImage();

                    ILoadable loadable = getExternalPhotoLoadable ( remoteUrl );

                    holder.postedPhoto.setLoadable(loadable);

                    // View.setOnClickListener marks a view clickable even when given null, so
                    // setClickable(false) must follow to keep the photo from reacting to taps.
                    holder.postedPhoto.setOnClickListener(null);
                    holder.postedPhoto.setClickable(false);
                    holder.photoFrameLayout.setVisibility(View.VISIBLE);

                    holder.photoType.setVisibility(View.VISIBLE);
                    // The badge over the photo shows the network the item came from; any other
                    // object type hides it.
                    if (FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if (FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if (FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.photoType.setVisibility(View.GONE);
                    }
                    Drawable photoTypeIcon = holder.photoType.getDrawable();
                    if (photoTypeIcon != null) {
                        // mutate() gives this view its own drawable state, so the white multiply
                        // filter does not spread to other views that use the same drawable
                        // resource.
                        photoTypeIcon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                default:
                    holder.sharedFromSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.VISIBLE);
                    // Tint applied to the post type icon; the mutate call below keeps the tint
                    // local to this view.
                    final int colorBlue = resources.getColor(R.color.cc_social_wall_twitter_icon);
                    if (FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if (FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if (FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.postType.setVisibility(View.GONE);
                    }
                    final Drawable postTypeIcon = holder.postType.getDrawable();
                    if (postTypeIcon != null) {
                        postTypeIcon.mutate().setColorFilter(colorBlue, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
            }


        }
    }

    /**
     * Turns attendee navigation back on and shows likes when the object has a likes URL. Adds a
     * "taken at" or "shared from" line that names the entity. Nothing after the listener setup
     * runs when the object or the target is missing.
     */
    private void loadEventPostView(ViewHolder holder, FeedItem feedItem, RowType rowType) {
        // hide the post type
        holder.postType.setVisibility(View.GONE);

        holder.attendeeName.setEnabled(true);
        holder.attendeeThumbnail.setEnabled(true);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());

        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        FeedItem.Target target = feedItem.getTarget();

        if (feedItemObject != null && target != null) {
            // Without a likes URL the post cannot be liked, so the button and its separator are
            // hidden.
            if (StringUtility.isNullOrEmpty(feedItemObject.getLikesUrl())) {
                holder.separator.setVisibility(View.GONE);
                holder.likeButton.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
                holder.likeButton.setVisibility(View.VISIBLE);
                loadLikeButton(holder.likeButton, feedItem);
            }

            Resources resources = ApplicationDelegate.getContext().getResources();
            final SocialWallModel model = ((SocialWallModel) getModel());
            String name;
            // Name choice: the model's entity name when the model knows this item; otherwise the
            // active event's name; otherwise the model's entity name anyway.
            if (model.feedItemExists(feedItem)) {
                name = model.getEntityName(feedItem);
            } else {
                Event event = ActiveEventHelper.getActiveEvent(getContext());
                if (event != null) {
                    name = event.getName();
                } else {
                    name = model.getEntityName(feedItem);
                }
            }


            switch(rowType) {
                case IMAGE_ITEM:
                    holder.photoType.setVisibility(View.GONE);
                    String takenAt = resources.getString(com.pelnenix.bearing.R.string.social_feed_taken_at);
                    SpannableStringBuilder takenAtSSB = new SpannableStringBuilder(takenAt + name);
                    // Only the prefix is coloured. With a 9-character prefix the span covers
                    // indexes 0 to 8, and the name after it keeps the default colour.
                    takenAtSSB.setSpan(new ForegroundColorSpan(resources.getColor(R.color.subtitle_override)), 0, takenAt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.takenAtSession.setText(takenAtSSB);
                    holder.takenAtSession.setVisibility(View.VISIBLE);

                    String remoteUrl = feedItemObject.getRemoteImage();

                    holder.postedPhoto.setLoadable(
                            getPostedPhotoLoadable(remoteUrl));
                    // Restores photo navigation that loadSocialWallView may have cleared on this
                    // recycled view, which also makes the photo clickable again.
                    holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());
                    holder.sharedFromSession.setVisibility(View.GONE);
                    break;
                default:
                    String sharedFrom = resources.getString(com.pelnenix.bearing.R.string.social_feed_shared_from);
                    SpannableStringBuilder spannableSharedFrom = new SpannableStringBuilder(sharedFrom + name);
                    spannableSharedFrom.setSpan(new ForegroundColorSpan(resources.getColor(R.color.subtitle_override)), 0, sharedFrom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.sharedFromSession.setText(spannableSharedFrom);
                    holder.sharedFromSession.setVisibility(View.VISIBLE);
                    break;
            }

        }
    }

    /**
     * The padding and empty rows are never enabled, so not all items are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Draws the current like state and attaches the shared like listener again.
     */
    private void loadLikeButton(final Button likeButton, final FeedItem feedItem){
        updateLikeButton(likeButton, feedItem);
        likeButton.setOnClickListener(sharedLikeClickListener);
    }

    /**
     * setBackground(Drawable) exists only from API 16, which this annotation acknowledges. The
     * count and the liked flag are both read from the item's object.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateLikeButton(final Button likeButton, final FeedItem feedItem){
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        int likeCount = feedItemObject.getLikesTotalCount();
        updateLikeCount(likeButton, likeCount);

        final Resources resources = getContext().getResources();

        // Liked: white heart on the liked shape with white text. Not liked: gray heart on the
        // plain shape with grey text.
        if (feedItemObject.getLikesIncludesYou()) {
            // already liked
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.white_heart, 0, 0, 0);

            likeButton.setBackground(resources.getDrawable(com.pelnenix.bearing.R.drawable.event_post_already_liked_button_shape));

            likeButton.setTextColor(resources.getColor(android.R.color.white));
        } else {
            // not liked yet
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.gray_heart, 0, 0, 0);

            likeButton.setBackground(resources.getDrawable(com.pelnenix.bearing.R.drawable.event_post_like_button_shape));
            likeButton.setTextColor(
                    resources.getColor(R.color.cc_event_post_like_button_grey_text));
        }
    }

    private void updateLikeCount(Button likeButton, int likeCount) {
        String likeString;
        // A zero or negative count shows the plain label. Otherwise the plural resource gets the
        // count as both quantity and format argument; a count of 3 picks the form for 3 and
        // formats 3 into it.
        if (likeCount <= 0) {
            likeString = getContext().getResources().getString(com.pelnenix.bearing.R.string.event_post_like);
        } else {
            likeString = getContext().getResources().getQuantityString(R.plurals.event_post_like_count, likeCount, likeCount);
        }
        likeButton.setText(likeString);
    }

    /**
     * @param remoteUrl image url
     * @return sized loadable for an external social wall photo
     */
    ILoadable getExternalPhotoLoadable( String remoteUrl ){
        // Uses the same 600 by 600 hint and directory flag as posted photos.
        return getPhotoLoadable(remoteUrl, true, IMAGE_POST_MAX_WIDTH, IMAGE_POST_MAX_HEIGHT);
    }

    /**
     * @param remoteUrl image url
     * @return sized loadable for a photo posted to the event
     */
    ILoadable getPostedPhotoLoadable ( String remoteUrl ){
        return getPhotoLoadable(remoteUrl, true, IMAGE_POST_MAX_WIDTH, IMAGE_POST_MAX_HEIGHT);
    }

    /**
     * @param remoteUrl image url
     * @return sized loadable for an avatar, sized to the standard icon dimension when available
     */
    ILoadable getAvatarPhotoLoadable ( String remoteUrl ){
        // The 48 px default applies only when no context or resources are available; otherwise the
        // dimension resource is used, in pixels.
        int size = 48;
        if (getContext() != null && getContext().getResources() != null) {
            size = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        }
        return getPhotoLoadable(remoteUrl, true, size, size);
    }

    /**
     *
     * @param remoteUrl required
     * @param inMemoryDir           passed to the list loadable as its directory flag
     * @param preferredMaxWidth     Hint for loader to resize
     * @param preferredMaxHeight    Hint for loader to resize
     * @return loadable bitmap with a pre-load placeholder
     */
    ILoadable getPhotoLoadable(String remoteUrl, boolean inMemoryDir, int preferredMaxWidth, int preferredMaxHeight) {
        // The list loadable fetches remoteUrl in the EVENT database context. The sized wrapper
        // passes on the size hints and shows the pre_load drawable until the image arrives.
        ListLoadable loadable = new ListLoadable(null, remoteUrl, DBContext.DBContextType.EVENT, inMemoryDir );
        loadable.setIcon(false);

        SizedLoadable sizedLoadable =
                new SizedLoadable(loadable,
                        new ResLoadable(com.pelnenix.bearing.R.drawable.pre_load),
                        preferredMaxWidth,
                        preferredMaxHeight);
        return  sizedLoadable;
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        // Read only by bindViewHolder, so rows bound before this call keep the earlier handler.
        this.handler = handler;
    }

    ILoadableHandler getBitmapHandler() {
        return handler;
    }

    public void setContext(Context context) {
        // Weak reference, so the adapter does not keep the context alive; getContext returns null
        // once the referent is collected.
        this.contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return (this.contextRef != null) ? this.contextRef.get() : null;
    }

    /**
     * Created lazily and cached, so every photo, thumbnail and name view shares one listener.
     * Clicks on a view whose context is null are ignored.
     */
    public final View.OnClickListener getSharedNavigationClickListener() {
        if (sharedNavigationClickListener == null) {
            sharedNavigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.getContext() != null) {
                        onClickAction(v, v.getContext());
                    }
                }
            };
        }
        return sharedNavigationClickListener;
    }

    /**
     * Dispatches by view id: the photo opens the full-screen viewer, and any other tagged view
     * opens the actor's attendee page. Views without an Integer tag do nothing, and the method
     * always returns false.
     */
    public boolean onClickAction ( final View view, Context context ) {
        boolean result = false;

        Object tag = view.getTag();
        if (tag instanceof Integer) {
            int position = (Integer) tag;
            FeedItem item = (FeedItem) getItem(position);
            switch (view.getId()) {
                case R.id.cc_social_feed_photo:
                    navigateToPhoto( item, context );
                    break;
                default:
                    navigateToAttendee(item, context);
                    break;
            }
        }

        return result;
    }

    private void navigateToAttendee(FeedItem item, final Context context) {
        // check auth
        FeedItem.Actor actor = item.getActor();
        if (actor != null) {

           if ( context instanceof  FragmentActivity ) {

                // For an invite-only event, a user who is not on the attendee list gets the
                // invited-or-request-access dialog instead of the attendee page.
                if ( !NavigationAccessController.isUserOnAttendeeList() && NavigationAccessController.isEventInviteOnly() ) {

                    AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("access_handler");
                    accessHandler.showIWasInvitedOrRequestAccessDialog(null, null, context);

                } else {

                    // The attendee is found by matching the actor's ident against the local
                    // "ident" field. The oid is left unset when no attendee matches and is still
                    // passed to the URL builder.
                    String attendeeOid = "";
                    Attendee attendee = Attendee.findFirstByField(Attendee.class, "ident", actor.getIdent());
                    if (attendee != null) {
                        attendeeOid = attendee.getOid();
                    }
                    final String nxUrl = SocialSharingHandler.getNxUrlForContext("attendees", attendeeOid);

                    // Navigation happens only when a URL could be built.
                    if (!TextUtils.isEmpty(nxUrl)) {

                        // A user who is not authenticated is offered to join the attendee list.
                        // The positive choice goes through login and then to the URL; the negative
                        // choice opens the URL without logging in.
                        if (!AuthenticationHelper.isAuthenticated()) {

                            final AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("access_handler");

                            // create a delegate to catch the result action
                            AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
                                @Override
                                public void doPositiveClick(AlertDialogFragment dialog) {
                                    accessHandler.redirectToLoginPage(true, null, nxUrl, null);
                                }

                                @Override
                                public void doNegativeClick(final AlertDialogFragment dialog) {
                                    Navigator.getInstance().openUrl(nxUrl, context);
                                }
                            };

                            // create the dialog arguments with the destination url
                            Bundle dialogArgs = new Bundle();
                            dialogArgs.putString("destination_url", nxUrl);

                            // create the dialog
                            accessHandler.showJoinAttendeeListDialog(nxUrl, dialogArgs, delegate);
                        } else {
                            Navigator.getInstance().openUrl(nxUrl, context);
                        }
                    }
                }
            }

        }
    }

    /**
     * Opens the item's image full screen as a single user-image asset, and only when both the
     * object and the target are present.
     */
    private void navigateToPhoto(FeedItem item, Context context) {
        FeedItem.FeedItemObject feedItemObject = item.getObject();
        FeedItem.Target target = item.getTarget();
        if (feedItemObject != null && target != null) {
            String remoteUrl = feedItemObject.getRemoteImage();
            // truncate the remote url at the oid root
            String selectedEventOid = Event.getSelectedEventOid();
            String assetPath = "";
            if (!StringUtility.isNullOrEmpty(selectedEventOid)) {
                // The asset path is the tail of the URL starting at the selected event's oid. For
                // "media/E1/p.jpg" with oid "E1", indexOf gives 6 and the path is "E1/p.jpg". When
                // the oid is missing, not found or at index 0, the path stays empty and only the
                // URL is set.
                int beginIndex = remoteUrl.indexOf(selectedEventOid);
                if (beginIndex > 0) {
                    assetPath =  remoteUrl.substring(beginIndex);
                }
            }

            FullScreenImageLoader fullScreenImageLoader = new FullScreenImageLoader(context);
            Asset asset = new Asset();
            asset.setAssetType("IMAGE_USER");
            asset.setAssetPath(assetPath);
            asset.setAssetUrl(remoteUrl);
            fullScreenImageLoader.addAsset(asset);
            fullScreenImageLoader.show(asset);
        }
    }

    //endregion Private methods

}
