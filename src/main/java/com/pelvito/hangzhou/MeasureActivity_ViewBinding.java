/*
 * Binds nine views of MeasureActivity's layout to its fields by id and clears the same fields in
 * unbind, which works only once. The single-argument constructor searches the window's decor view,
 * so the layout must already be set. A missing or mistyped view throws during construction, with
 * the field name in the message.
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

public class MeasureActivity_ViewBinding implements Unbinder {
  private MeasureActivity target;

  @UiThread
  public MeasureActivity_ViewBinding(MeasureActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeasureActivity_ViewBinding(MeasureActivity target, View source) {
    this.target = target;

    // Several ids differ from field names: tvResult reads tv_measure_value, and btnMeasure is an
    // ImageButton while btnStartMeasure is a plain Button.
    target.tvResult = Utils.findRequiredViewAsType(source, R.id.tv_measure_value, "field 'tvResult'", TextView.class);
    target.btnMeasure = Utils.findRequiredViewAsType(source, R.id.btn_measure, "field 'btnMeasure'", ImageButton.class);
    target.btnStartMeasure = Utils.findRequiredViewAsType(source, R.id.btn_start_measure, "field 'btnStartMeasure'", Button.class);
    target.tvPoints = Utils.findRequiredViewAsType(source, R.id.tv_points, "field 'tvPoints'", TextView.class);
    target.tvMeasureName = Utils.findRequiredViewAsType(source, R.id.tv_measure_name, "field 'tvMeasureName'", TextView.class);
    target.btnOptions = Utils.findRequiredViewAsType(source, R.id.btn_options, "field 'btnOptions'", Button.class);
    target.ivMeasuring = Utils.findRequiredViewAsType(source, R.id.iv_measuring, "field 'ivMeasuring'", ImageView.class);
    target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.tv_count_down, "field 'tvCountDown'", TextView.class);
    target.tvGuestName = Utils.findRequiredViewAsType(source, R.id.tvGuestName, "field 'tvGuestName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeasureActivity target = this.target;
    // A second unbind throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvResult = null;
    target.btnMeasure = null;
    target.btnStartMeasure = null;
    target.tvPoints = null;
    target.tvMeasureName = null;
    target.btnOptions = null;
    target.ivMeasuring = null;
    target.tvCountDown = null;
    target.tvGuestName = null;
  }
}
