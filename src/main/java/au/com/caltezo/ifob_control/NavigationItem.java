/*
 * Both fields are final and set only by the constructor, which takes either argument as given,
 * null included.
 */
package au.com.caltezo.ifob_control;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: the section's icon and its label.
 */
class NavigationItem {

    final Drawable icon;
    final CharSequence label;

    NavigationItem(Drawable icon, CharSequence label) {
        this.icon = icon;
        this.label = label;
    }
}
