package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Handles the send-message click for the detail item. It acts only if the action is not redirected
 * and the user is on the attendee list.
 */
class DetailFragment$16 implements View.OnClickListener {
   final DetailFragment fragment;

   DetailFragment$16(DetailFragment fragment) {
      this.fragment = fragment;
   }

   public void onClick(View v) {
      // When actionRedirected returns true, nothing more happens here.
      if(!this.fragment.actionRedirected(SyncableAction.SEND_MESSAGE, v)) {
         if(!NavigationAccessController.isUserOnAttendeeList()) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.fragment.getActivity(), R.string.messaging_not_on_attendee_list, 0).show();
         } else {
            AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new DetailFragment$16$1(this);
            Void[] vs = new Void[0];
            // Run through the New Relic instrumentation wrapper
            if(!(showMessagesTask instanceof AsyncTask)) {
               showMessagesTask.execute(vs);
            } else {
               AsyncTaskInstrumentation.execute((AsyncTask) showMessagesTask, vs);
            }
         }
      }

   }
}
