/*
 * The constructor looks up each required view in source through finder, stores it in the matching
 * target field and, for the four clickable views, installs a debouncing listener that forwards to
 * target.onViewClicked. unbind reverses this: it nulls the target's fields, detaches the listeners
 * from the kept views and drops target. It therefore has to follow construction and may run only
 * once.
 */
package cc.garmenix.yunfan.view.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import cc.garmenix.yunfan.R;
import cc.garmenix.yunfan.view.views.CommonItem;

/**
 * Binds the views and click listeners of {@link AccUserManagerActivity}.
 *
 * @param <T> The type of the view being bound.
 */
public class AccUserManagerActivity_ViewBinding<T extends AccUserManagerActivity> implements Unbinder {
  /**
   * Nulled by unbind, which also uses it as the marker that bindings were cleared.
   */
  protected T target;

  /**
   * Kept only so unbind can remove its listener.
   */
  private View viewToolbarTitleBack;

  /**
   * Same role for the change-password row.
   */
  private View viewAccUserChangePwd;

  /**
   * Same role for the switch row.
   */
  private View viewAccUserSwitch;

  /**
   * Same role for the email row.
   */
  private View viewAccUserEmail;

  /**
   * All four click listeners call target.onViewClicked, which has to tell the views apart by their
   * id.
   */
  public AccUserManagerActivity_ViewBinding(final T target, Finder finder, Object source) {
    // Stored so unbind can reach the fields; the listeners below use the final parameter instead.
    this.target = target;

    View view;
    // The view is kept in a field so unbind can clear its listener; the target field is then
    // filled by a second lookup on that view.
    view = finder.findRequiredView(source, R.id.toolbar_title_back, "field 'toolbarTitleBack' and method 'onViewClicked'");
    // castView checks the view against ImageButton; the description strings only end up in the
    // exception message when a view is missing or has the wrong type.
    target.toolbarTitleBack = finder.castView(view, R.id.toolbar_title_back, "field 'toolbarTitleBack'", ImageButton.class);
    viewToolbarTitleBack = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so a fast double
    // tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // target here is the constructor's final parameter, not the field, so nulling the field
        // does not stop this call; removing the listener in unbind is what stops it.
        target.onViewClicked(p0);
      }
    });
    // The title has no click listener, so no view field is kept for it.
    target.toolbarTitleName = finder.findRequiredViewAsType(source, R.id.toolbar_title_name, "field 'toolbarTitleName'", TextView.class);
    view = finder.findRequiredView(source, R.id.acc_user_change_pwd, "field 'accUserChangePwd' and method 'onViewClicked'");
    // CommonItem rows are cast to that class, so a layout that puts another view type at this id
    // fails during binding instead of at click time.
    target.accUserChangePwd = finder.castView(view, R.id.acc_user_change_pwd, "field 'accUserChangePwd'", CommonItem.class);
    viewAccUserChangePwd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.acc_user_switch, "field 'accUserSwitch' and method 'onViewClicked'");
    target.accUserSwitch = finder.castView(view, R.id.acc_user_switch, "field 'accUserSwitch'", CommonItem.class);
    viewAccUserSwitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.acc_user_email, "field 'accUserEmail' and method 'onViewClicked'");
    target.accUserEmail = finder.castView(view, R.id.acc_user_email, "field 'accUserEmail'", CommonItem.class);
    viewAccUserEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // unbind may run only once; since target is nulled at the end, a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Fields are cleared through target, so this must happen before target is set to null.
    target.toolbarTitleBack = null;
    target.toolbarTitleName = null;
    target.accUserChangePwd = null;
    target.accUserSwitch = null;
    target.accUserEmail = null;

    // Clearing the listeners stops the views from holding the target through the anonymous
    // listeners.
    viewToolbarTitleBack.setOnClickListener(null);
    viewToolbarTitleBack = null;
    viewAccUserChangePwd.setOnClickListener(null);
    viewAccUserChangePwd = null;
    viewAccUserSwitch.setOnClickListener(null);
    viewAccUserSwitch = null;
    viewAccUserEmail.setOnClickListener(null);
    viewAccUserEmail = null;

    target = null;
  }
}
