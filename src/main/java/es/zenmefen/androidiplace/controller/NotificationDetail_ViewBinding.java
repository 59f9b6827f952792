/*
 * Connects NotificationDetail's view fields to the views found by id under a given root, and
 * disconnects them again. The constructor fills seven fields through Utils.findRequiredViewAsType,
 * which fails when an id is missing or has the wrong view type. unbind nulls the same fields and
 * works only once per binding.
 */
package es.zenmefen.androidiplace.controller;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.chrisbanes.photoview.PhotoView;

import es.zenmefen.androidiplace.R;

public class NotificationDetail_ViewBinding implements Unbinder {
  /**
   * Held only until unbind, which clears it to mark the binding as released.
   */
  private NotificationDetail target;

  @UiThread
  public NotificationDetail_ViewBinding(NotificationDetail target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.imageBell = Utils.findRequiredViewAsType(source, R.id.imageBell, "field 'imageBell'", ImageView.class);
    target.imageFullScreen = Utils.findRequiredViewAsType(source, R.id.imageFullScreen, "field 'imageFullScreen'", PhotoView.class);
    target.screenShotsRecyclerView = Utils.findRequiredViewAsType(source, R.id.screen_shots_reycler_view, "field 'screenShotsRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationDetail target = this.target;
    // Calling unbind a second time throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.title = null;
    target.description = null;
    target.date = null;
    target.imageBell = null;
    target.imageFullScreen = null;
    target.screenShotsRecyclerView = null;
  }
}
