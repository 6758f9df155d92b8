/*
 * ButterKnife binding for MainActivity. The constructor looks up fifteen views by id in the source
 * view and assigns them to MainActivity's package-visible fields; unbind sets the same fields back
 * to null. The one-argument constructor searches the window's decor view, so it must run after
 * setContentView has inflated the layout. findRequiredViewAsType throws if a view is missing or of
 * the wrong type, naming the field in its message. unbind works once; a second call throws
 * IllegalStateException.
 */
package com.pelvito.hangzhou;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Field names and view ids differ in several places, e.g. btn_bluetooth is bound to
    // img_bluetooth and tv_guest_name to tvGuestName.
    target.btn_bluetooth = Utils.findRequiredViewAsType(source, R.id.img_bluetooth, "field 'btn_bluetooth'", ImageButton.class);
    target.tv_bluetooth = Utils.findRequiredViewAsType(source, R.id.tv_bluetooth, "field 'tv_bluetooth'", TextView.class);
    target.btn_register = Utils.findRequiredViewAsType(source, R.id.img_register, "field 'btn_register'", ImageButton.class);
    target.btn_settings = Utils.findRequiredViewAsType(source, R.id.img_settings, "field 'btn_settings'", ImageButton.class);
    target.btn_login = Utils.findRequiredViewAsType(source, R.id.img_login, "field 'btn_login'", ImageButton.class);
    target.tv_login = Utils.findRequiredViewAsType(source, R.id.tv_login, "field 'tv_login'", TextView.class);
    target.btn_measure = Utils.findRequiredViewAsType(source, R.id.img_measure, "field 'btn_measure'", ImageButton.class);
    target.tv_login_state = Utils.findRequiredViewAsType(source, R.id.tv_login_state, "field 'tv_login_state'", TextView.class);
    target.img_battery = Utils.findRequiredViewAsType(source, R.id.img_battery, "field 'img_battery'", ImageView.class);
    target.tv_points = Utils.findRequiredViewAsType(source, R.id.tv_points, "field 'tv_points'", TextView.class);
    target.tv_not_login = Utils.findRequiredViewAsType(source, R.id.tv_not_login, "field 'tv_not_login'", TextView.class);
    target.tv_guest_name = Utils.findRequiredViewAsType(source, R.id.tvGuestName, "field 'tv_guest_name'", TextView.class);
    target.iv_background = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'iv_background'", ImageView.class);
    target.btnDisconnect = Utils.findRequiredViewAsType(source, R.id.btnDisconnect, "field 'btnDisconnect'", Button.class);
    target.btnRed = Utils.findRequiredViewAsType(source, R.id.btnRed, "field 'btnRed'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later call fails the check above.
    this.target = null;

    target.btn_bluetooth = null;
    target.tv_bluetooth = null;
    target.btn_register = null;
    target.btn_settings = null;
    target.btn_login = null;
    target.tv_login = null;
    target.btn_measure = null;
    target.tv_login_state = null;
    target.img_battery = null;
    target.tv_points = null;
    target.tv_not_login = null;
    target.tv_guest_name = null;
    target.iv_background = null;
    target.btnDisconnect = null;
    target.btnRed = null;
  }
}
