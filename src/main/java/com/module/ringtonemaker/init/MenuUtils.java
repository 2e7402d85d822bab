/*
 * Tints every icon in a menu with one color, skipping items that have no icon.
 */
package com.module.ringtonemaker.init;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

    public static void tintMenuIcons(Menu menu, int tintColor) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintIcon(tintColor, item);
        }
    }

    private static void tintIcon(int tintColor, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // The icon is wrapped and mutated before tinting so the tint stays on this drawable
            // and is not shared with other users of the same resource.
            Drawable wrapped = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrapped, tintColor);
            item.setIcon(wrapped);
        }
    }

}
