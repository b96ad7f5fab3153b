/*
 * Connects ButterKnife's bind call to this activity by returning a new
 * AccUserManagerActivity_ViewBinding for the given target, finder and source.
 */
package cc.garmenix.yunfan.view.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class AccUserManagerActivity_ViewBinder implements ViewBinder<AccUserManagerActivity> {
  @Override public Unbinder bind(Finder finder, AccUserManagerActivity target, Object source) {
    return new AccUserManagerActivity_ViewBinding<>(target, finder, source);
  }
}
