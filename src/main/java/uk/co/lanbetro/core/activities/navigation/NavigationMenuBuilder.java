/*
 * Fills an Android Menu from a flat list of navigation items, turning each heading into a submenu
 * and each action after it into a checkable item inside that submenu. Theme colours and font sizes
 * are read once, in the constructor. The two header colour setters only take effect if they are
 * called before build. build gives menu item ids from 1 upward, writes each id back onto its
 * navigation item, and returns the id of the item to select, or 0 when that item was not added.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.theme.Theme;

public class NavigationMenuBuilder {

    private final Menu mMenu;
    private final List<NavigationItem> mItems;
    private final Context mContext;
    private final int mHeaderTextSize;
    private int mHeaderTextColor;
    private int mHeaderBackgroundColor;
    private final int mItemTextColor;
    private final int mItemTextSize;

    public NavigationMenuBuilder(Context context, Menu menu, List<NavigationItem> items) {
        mMenu = menu;
        mItems = items;
        mContext = context;

        mHeaderTextSize = Theme.getInstance().getFontSizeDp(mContext, "menu.ui_header_text_font");
        mHeaderTextColor = Theme.getInstance().getColor("menu.ui_header_text_color");
        mHeaderBackgroundColor = Color.TRANSPARENT;

        mItemTextColor = Theme.getInstance().getColor("menu.ui_item_text_color");
        mItemTextSize = Theme.getInstance().getFontSizeDp(mContext, "menu.ui_item_text_font");
    }

    public void setHeaderTextColor(int color) {
        mHeaderTextColor = color;
    }

    public void setHeaderBackgroundColor(int color) {
        mHeaderBackgroundColor = color;
    }

    public int build(NavigationItem itemToSelect) {

        int selectedId = 0;
        // Ids start at 1, which leaves 0 free to mean that nothing is selected.
        int menuItemId = 1;
        SubMenu subMenu = null; // Set by the most recent heading; stays null until a heading is found

        for (NavigationItem item : mItems) {
            switch (item.getType()) {
                case HEADING:
                    // Add a group...it's not usable as a menu item
                    Spannable groupTitle = new SpannableString(item.getTitleString(mContext));
                    groupTitle.setSpan(new ForegroundColorSpan(mHeaderTextColor), 0, groupTitle.length(), 0);
                    groupTitle.setSpan(new BackgroundColorSpan(mHeaderBackgroundColor), 0, groupTitle.length(), 0);
                    groupTitle.setSpan(new AbsoluteSizeSpan(mHeaderTextSize, false), 0, groupTitle.length(), 0);
                    // The heading gets no item id of its own, and every action up to the next
                    // heading is added to this submenu.
                    subMenu = mMenu.addSubMenu(R.id.menu_group, Menu.NONE, Menu.NONE, groupTitle);
                    break;
                case ACTION:
                    // Only add menu item if we have a subMenu (i.e. a group)
                    if (subMenu != null) {

                        // The match is by identity, not equals. For the list [action A, heading H,
                        // action B, action C], A is skipped and never gets an id, B gets 1 and C
                        // gets 2, and asking to select C returns 2.
                        if (itemToSelect == item) {
                            selectedId = menuItemId;
                        }
                        Spannable title = new SpannableString(item.getTitleString(mContext));
                        title.setSpan(new ForegroundColorSpan(mItemTextColor), 0, title.length(), 0);
                        title.setSpan(new AbsoluteSizeSpan(mItemTextSize, false), 0, title.length(), 0);
                        addMenuItem(subMenu, menuItemId, title, item.getIconResource());
                        // The stored id is the same one given to the MenuItem just added, so the
                        // navigation item and its MenuItem share an id.
                        item.setMenuItemId(menuItemId);
                        menuItemId++;
                    }
                    break;
                default:
                    break;
            }
        }

        return selectedId;
    }

    private void addMenuItem(Menu menu, int menuItemId, CharSequence title, int icon) {
        MenuItem item = menu.add(R.id.menu_group, menuItemId, Menu.NONE, title);
        item.setIcon(icon);
        // Checkable so that the menu can show the current item as checked.
        item.setCheckable(true);
    }
}
