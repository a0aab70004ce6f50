package com.pelnenix.bearing.client.eventguide.detail;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;

/**
 * Finds the messaging channel of the attendee shown on the detail page and opens the send-message
 * screen on it (nx://sendMessage?channel=&oid=).
 */
class DetailFragment$16$1 extends AsyncTask<Void, Void, MessagingChannel> {
    final DetailFragment$16 outer;
    private final String oid;

    DetailFragment$16$1(DetailFragment$16 outer) {
        this.outer = outer;
        this.oid = outer.fragment.builder.oid;
    }

    @Override
    protected MessagingChannel doInBackground(Void... params) {
        Attendee attendee = SyncObject.findFirstByOid(Attendee.class, oid);
        Event event = Event.getSelectedEvent();
        if (attendee == null || attendee.getIdent() == null || event == null) {
            return null;
        }
        return MessagingChannel.forUser(event.getOid(), attendee.getIdent());
    }

    @Override
    protected void onPostExecute(MessagingChannel channel) {
        FragmentActivity activity = this.outer.fragment.getActivity();
        if (activity != null && channel != null) {
            Navigator.getInstance().openUrl(Uri.parse("nx://sendMessage").buildUpon()
                    .appendQueryParameter("channel", channel.getName())
                    .appendQueryParameter("oid", oid).build().toString(), activity);
        }
    }
}
