/*
 * Lets an implementer report whether swipe-back should be enabled.
 */
package cc.garmenix.yunfan.view.swipeback;

public interface SwipeCheck {
    public boolean isSwipeEnabled();

}
