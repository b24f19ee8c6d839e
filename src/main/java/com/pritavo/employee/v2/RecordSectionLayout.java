/*
 * Sorts the cards already in the activity's content into five sections by the name in their
 * module-card tag. It then inserts a scrollable row of tab buttons below the first child. Each tab
 * shows its own section's cards and hides the other sections' cards.
 */
package com.pritavo.employee.v2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class RecordSectionLayout {
  static void apply(MainActivity activity) {
    String[] titles = {"正文", "记录信息", "原件", "版本", "历史"};
    List<List<View>> groups = new ArrayList<>(); for (String title : titles) groups.add(new ArrayList<>());
    // Rules are tried in order, so a name containing both 原件 and 版本 lands in section 2. Cards that
    // match no rule join no group and stay visible under every tab.
    for (int index = 0; index < activity.content.getChildCount(); index++) { View child = activity.content.getChildAt(index); Object tag = child.getTag(); if (!(tag instanceof String) || !((String) tag).startsWith("module-card:")) continue; String name = ((String) tag).substring("module-card:".length()); int section = -1; if (name.contains("原件")) section = 2; else if (name.contains("版本")) section = 3; else if (name.equals("操作记录")) section = 4; else if (name.equals("基本信息") || name.equals("关联事项")) section = 1; else if (name.contains("内容") || name.contains("草稿")) section = 0; if (section >= 0) groups.get(section).add(child); }
    // If there are no body cards, no tabs are added and the layout is left unchanged.
    if (groups.get(0).isEmpty()) return;
    HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); LinearLayout tabs = new LinearLayout(activity);
    List<Button> buttons = new ArrayList<>();
    for (int index = 0; index < titles.length; index++) { Button button = activity.smallButton(titles[index]); button.setTextSize(13); button.setContentDescription("记录区域：" + titles[index]); tabs.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); buttons.add(button); final int selected = index; button.setOnClickListener(ignored -> { for (int group = 0; group < titles.length; group++) for (View item : groups.get(group)) item.setVisibility(group == selected ? View.VISIBLE : View.GONE); for (int group = 0; group < buttons.size(); group++) { buttons.get(group).setTextColor(Ui.col(activity, group == selected ? "blue" : "muted")); buttons.get(group).setBackground(Ui.softBg(activity, group == selected ? "blue_soft" : "surface", group == selected ? "blue_line" : "line")); } }); }
    // A body card exists, so content has at least one child and the tabs go in at index 1. The
    // final performClick shows the body section and styles every button.
    scroller.addView(tabs); activity.content.addView(scroller, Math.min(1, activity.content.getChildCount()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); buttons.get(0).performClick();
  }
}
