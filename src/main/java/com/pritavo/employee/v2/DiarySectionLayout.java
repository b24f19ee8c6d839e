/*
 * Turns the diary form that is already built inside the activity's content view into a tabbed
 * layout. It starts from the third child. Each child tagged "diary-group:<title>" opens a new
 * panel, and the views that follow go into that panel until the next tag. From the child tagged
 * "diary-footer-start" onward, views are moved into a fixed action bar placed below the scroll
 * container. Six tab buttons in a three-column grid show one panel each. The header and the bottom
 * view are hidden while the layout is in place, and they are restored the first time the tab grid
 * is removed from the content.
 */
package com.pritavo.employee.v2;

import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

final class DiarySectionLayout {
    static void apply(MainActivity activity) {
        LinearLayout content = activity.content;
        ArrayList<android.view.View> originals = new ArrayList<>();
        // The children are copied first because the loop below removes views from content while it
        // walks them.
        for (int i = 0; i < content.getChildCount(); i++) originals.add(content.getChildAt(i));
        ArrayList<LinearLayout> panels = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<android.view.View> footer = new ArrayList<>();
        int group = 0;
        boolean footerStarted = false;
        for (android.view.View view : originals) {
            // The first two children stay in content and are placed above the tabs.
            if (originals.indexOf(view) < 2) continue;
            Object marker = view.getTag();
            // The view that carries the footer tag is itself part of the footer.
            if ("diary-footer-start".equals(marker)) footerStarted = true;
            if (footerStarted) {
                footer.add(view);
                continue;
            }
            if (marker instanceof String && ((String) marker).startsWith("diary-group:")) {
                titles.add(((String) marker).substring("diary-group:".length()));
                // Views that come before the first group tag also fall into panel 0, because group
                // starts at 0.
                group = titles.size() - 1;
            }
            // Panels are created on demand, so every index up to the current group exists before a
            // view is added.
            while (panels.size() <= group) {
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panels.add(panel);
            }
            content.removeView(view);
            panels.get(group).addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The layout needs exactly six group tags, which give six titles and six panels. Any other
        // count throws.
        if (panels.size() != 6 || titles.size() != 6) throw new IllegalStateException("DIARY_PRESENTATION_SECTION_COUNT");
        for (android.view.View view : footer) content.removeView(view);

        GridLayout tabs = new GridLayout(activity);
        tabs.setColumnCount(3);
        ArrayList<Button> buttons = new ArrayList<>();
        // Each selector refers to all six buttons, but it only runs after the loop has added all
        // of them, either through a click or through the call that selects the first tab.
        Runnable[] select = new Runnable[6];
        for (int i = 0; i < 6; i++) {
            final int index = i;
            select[i] = () -> {
                for (int j = 0; j < 6; j++) {
                    panels.get(j).setVisibility(j == index ? android.view.View.VISIBLE : android.view.View.GONE);
                    buttons.get(j).setTextColor(Ui.col(activity, j == index ? "blue" : "muted"));
                    buttons.get(j).setBackground(Ui.softBg(activity, j == index ? "blue_soft" : "surface", j == index ? "blue_line" : "line"));
                }
            };
            Button button = activity.smallButton(titles.get(i));
            button.setTextSize(12);
            button.setContentDescription("日志栏目：" + titles.get(i));
            button.setOnClickListener(view -> select[index].run());
            buttons.add(button);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 with a column weight of 1 makes the three columns equal, so the six
            // tabs form two rows.
            params.width = 0;
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(6));
            tabs.addView(button, params);
        }
        content.addView(tabs);
        for (LinearLayout panel : panels) content.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // content must sit inside a container whose parent is a LinearLayout. The action bar is
        // added to that LinearLayout so it stays outside the scrolling area.
        android.view.View scroll = (android.view.View) content.getParent();
        if (!(scroll.getParent() instanceof LinearLayout)) throw new IllegalStateException("DIARY_VIEW_PARENT");
        LinearLayout root = (LinearLayout) scroll.getParent(), action = new LinearLayout(activity);
        action.setOrientation(LinearLayout.VERTICAL);
        action.setPadding(activity.dp(15), activity.dp(8), activity.dp(15), activity.dp(8));
        action.setBackground(Ui.cardBg(activity));
        // The root insets are null when the window is not attached. In that case the bar keeps its
        // plain padding; otherwise the bottom system inset is added so the buttons clear the
        // navigation area.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) action.setPadding(activity.dp(15), activity.dp(8), activity.dp(15),
                activity.dp(8) + insets.getSystemWindowInsetBottom());
        LinearLayout row = new LinearLayout(activity);
        ArrayList<Button> footerButtons = new ArrayList<>();
        // Non-button footer views are stacked above the button row, and text views are shrunk to
        // 12sp.
        for (android.view.View view : footer) {
            if (view instanceof Button) footerButtons.add((Button) view);
            else {
                if (view instanceof TextView) ((TextView) view).setTextSize(12);
                action.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Cancel buttons go first.
        Collections.sort(footerButtons, (left, right) -> Boolean.compare(!left.getText().toString().contains("取消"),
                !right.getText().toString().contains("取消")));
        // Each footer button gets an equal share of the row's width. Buttons whose text contains
        // "保存" also get the filled blue style.
        for (Button button : footerButtons) {
            if (button.getText().toString().contains("保存")) {
                button.setTextColor(Ui.col(activity, "surface"));
                button.setBackground(Ui.softBg(activity, "blue", "blue"));
            }
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        action.addView(row);
        root.addView(action);
        // The header and the bottom view are hidden here, and their earlier visibility and the
        // content's bottom padding are saved so they can be restored later.
        int oldBottom = activity.bottom.getVisibility();
        activity.bottom.setVisibility(android.view.View.GONE);
        android.view.View header = (android.view.View) activity.brand.getParent().getParent();
        int oldHeader = header.getVisibility();
        header.setVisibility(android.view.View.GONE);
        int oldPadding = content.getPaddingBottom();
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), activity.dp(16));
        select[0].run();
        // Removing the tab grid from content, for example when the screen is cleared, undoes the
        // changes made here. The closed flag and the listener reset make the restore run only
        // once. The bottom view stays hidden when activity.project is null.
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            boolean closed;
            @Override
            public void onChildViewAdded(android.view.View parent, android.view.View child) {}
            @Override
            public void onChildViewRemoved(android.view.View parent, android.view.View child) {
                if (!closed && child == tabs) {
                    closed = true;
                    root.removeView(action);
                    header.setVisibility(oldHeader);
                    content.setPadding(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), oldPadding);
                    activity.bottom.setVisibility(activity.project == null ? android.view.View.GONE : oldBottom);
                    content.setOnHierarchyChangeListener(null);
                }
            }
        });
    }
}
