/*
 * Gives the views one attribute array under a name of the app's own by pointing at the generated
 * styleable array. It keeps no state, and neither class can be created.
 */
package cc.garmenix.yunfan;

/**
 * Resource arrays that the generated R class does not expose under the names the views use.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class StyleableRes {

        private StyleableRes() {
        }

        /**
         * The BadgeView attributes in ascending id order: paddingTop, paddingRight, count,
         * visible, badgeColor (indices 0 to 4).
         */
        public static final int[] BadgeView = R.styleable.BadgeView;
    }
}
