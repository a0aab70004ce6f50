/*
 * Handles taps on the session detail note button by passing index 0 to the callback held by the
 * binder's data, and does nothing when no callback is set.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.view.View;

class NoteClickListener implements View.OnClickListener {

  final SessionMainSectionDataBinder binder;

  NoteClickListener(SessionMainSectionDataBinder binder) {
    super();
    this.binder = binder;
  }

  @Override
  public void onClick(View v) {
    SessionDetailMainCallback callback = binder.data.getSessionDetailMainCallback();
    if (callback != null){
      callback.bottomButtonClicked(0);
    }
  }
}
