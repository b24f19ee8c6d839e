package com.pritavo.employee.v2;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Runnable holding the screen, three lists, three spinners, a text field and the dialog; running
 * it hands them to the screen's library filters step.
 */
public final class LibraryFilterQuery implements Runnable {
    public final ThreeModuleScreens screens;
    public final List<String> domainKeys;
    public final Spinner domain;
    public final List<String> groups;
    public final Spinner group;
    public final Spinner discipline;
    public final List<String> disciplines;
    public final EditText query;
    public final Ui.Dlg editor;

    public LibraryFilterQuery(ThreeModuleScreens screens, List<String> domainKeys, Spinner domain, List<String> groups, Spinner group, Spinner discipline, List<String> disciplines, EditText query, Ui.Dlg editor) {
        this.screens = screens;
        this.domainKeys = domainKeys;
        this.domain = domain;
        this.groups = groups;
        this.group = group;
        this.discipline = discipline;
        this.disciplines = disciplines;
        this.query = query;
        this.editor = editor;
    }

    @Override
    public final void run() {
        // Order must match the target's parameters; same-typed Lists and Spinners can be swapped
        // without a compile error.
        this.screens.applyLibraryFilters(this.domainKeys, this.domain, this.groups, this.group, this.discipline, this.disciplines, this.query, this.editor);
    }
}
