package com.pritavo.employee.v2;

import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/**
 * Runnable that keeps the screen and the values captured when it was built, so the classification
 * step can run later with those same lists, spinners, dialog and JSON object.
 */
public final class ClassificationSave implements Runnable {
    public final ThreeModuleScreens screens;
    public final List<String> groups;
    public final List<String> categories;
    public final Ui.Dlg editor;
    public final JSONObject target;
    public final List<String> domains;
    public final Spinner domain;
    public final Spinner group;
    public final Spinner category;

    public ClassificationSave(ThreeModuleScreens screens, List<String> groups, List<String> categories, Ui.Dlg editor, JSONObject target, List<String> domains, Spinner domain, Spinner group, Spinner category) {
        this.screens = screens;
        this.groups = groups;
        this.categories = categories;
        this.editor = editor;
        this.target = target;
        this.domains = domains;
        this.domain = domain;
        this.group = group;
        this.category = category;
    }

    @Override
    public final void run() {
        // Arguments go in the constructor's order; the Lists and Spinners share types, so swapping
        // two still compiles.
        this.screens.saveClassification(this.groups, this.categories, this.editor, this.target, this.domains, this.domain, this.group, this.category);
    }
}
