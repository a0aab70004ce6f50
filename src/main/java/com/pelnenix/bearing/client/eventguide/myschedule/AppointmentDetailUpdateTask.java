/*
 * Fills an attendee row for tasks that are bound to an activity. load() takes an inflated row view
 * and an attendee, gives the avatar a list bitmap handler, loads the icon, and then shows the
 * name, job title and organization, hiding any text that is empty. The bitmap handler factory is
 * created lazily on the first row and kept for the life of the task, with a round default avatar.
 * The task is cancelled when its activity detaches.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appGOz5rjFBqK.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.RoundedLoadableImageView;

public abstract class AppointmentDetailUpdateTask<TParams, TProgress, TResult> extends CustomAsyncTask<TParams, TProgress, TResult>
{
	private BitmapHandlerFactory bitmapHandlerFactory;

	public AppointmentDetailUpdateTask(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void onActivityDetached()
	{
		// Passing true lets a running background step be interrupted once the activity is gone.
		cancel(true);
	}

	protected boolean load(View parentView, Attendee attendee)
	{
		// Stays false when the view or attendee is null or the name is empty; in those cases the
		// row is left untouched, and InviteeListUpdateTask drops it.
		boolean isSuccessful = false;

		if (parentView != null && attendee != null)
		{
			// get the user's name
			String name = attendee.fullNameWithSuffix();

			/*
			 * If there isn't a name to display, don't insert a listitem.
			 */
			if (!TextUtils.isEmpty(name))
			{
				// get avatar
				RoundedLoadableImageView avatarImage = (RoundedLoadableImageView) parentView.findViewById(R.id.list_item_async_image);
				// The handler is null when the activity is no longer available.
				avatarImage.setBitmapHandler(getBitmapHandler());

				// load thumbnail
				loadThumbnail(avatarImage, attendee);

				// load name
				TextView attendeeName = (TextView) parentView.findViewById(R.id.cc_my_contact_contact_name);
				// The name is known to be non-empty here, so the name view always ends up visible.
				loadTextView(attendeeName, name);

				// load title
				TextView titleView = (TextView) parentView.findViewById(R.id.cc_my_contact_title);
				loadTextView(titleView, attendee.getJobTitle());

				// load organization
				TextView organizationView = (TextView) parentView.findViewById(R.id.cc_my_contact_organization);
				loadTextView(organizationView, attendee.getOrganizationName());

				isSuccessful = true;
			}
		}

		return isSuccessful;
	}

	private ListBitmapHandler getBitmapHandler()
	{
		ListBitmapHandler listBitmapHandler = null;

		Activity activity = getActivity();

		if (activity != null)
		{
			// The factory is built once per task and reused for every row the task fills.
			if (bitmapHandlerFactory == null)
			{
				bitmapHandlerFactory = new BitmapHandlerFactory(activity);
				bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);
			}
			listBitmapHandler = bitmapHandlerFactory.getListBitmapHandler();
		}
		return listBitmapHandler;
	}

	private void loadThumbnail(RoundedLoadableImageView imageView, Attendee item)
	{
		if (imageView != null)
		{
			final ILoadable image = item.getIcon();
			// Without an icon the image becomes INVISIBLE, which keeps its space in the layout,
			// unlike the text views, which become GONE.
			if (null != image)
			{
				imageView.setLoadable(image);
				imageView.setVisibility(View.VISIBLE);
			}

			else
			{
				imageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadTextView(TextView textView, String text)
	{
		if (textView != null)
		{

			if (!TextUtils.isEmpty(text))
			{
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}

			else
			{
				// GONE collapses the view, so an empty title or organization takes no room in the
				// row.
				textView.setVisibility(View.GONE);
			}
		}
	}
}
