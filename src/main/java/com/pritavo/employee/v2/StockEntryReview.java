package com.pritavo.employee.v2;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable for the stock editor carrying four text fields, lists, a spinner, a string, a JSON
 * object, a flag array and the dialog.
 */
public final class StockEntryReview implements Runnable {
    public final ThreeModuleScreens screens;
    public final EditText date;
    public final EditText handler;
    public final EditText confirmer;
    public final EditText note;
    public final ArrayList<ThreeModuleScreens.StockLine> lines;
    public final String type;
    public final JSONObject source;
    public final List<String> warehouseKeys;
    public final Spinner warehouse;
    public final List<String> warehouseValues;
    /**
     * The array is shared by reference, so flags set by the handler are seen by anyone else
     * holding it.
     */
    public final boolean[] submitted;
    public final Ui.Dlg editor;

    public StockEntryReview(ThreeModuleScreens screens, EditText date, EditText handler, EditText confirmer, EditText note, ArrayList<ThreeModuleScreens.StockLine> lines, String type, JSONObject source, List<String> warehouseKeys, Spinner warehouse, List<String> warehouseValues, boolean[] submitted, Ui.Dlg editor) {
        this.screens = screens;
        this.date = date;
        this.handler = handler;
        this.confirmer = confirmer;
        this.note = note;
        this.lines = lines;
        this.type = type;
        this.source = source;
        this.warehouseKeys = warehouseKeys;
        this.warehouse = warehouse;
        this.warehouseValues = warehouseValues;
        this.submitted = submitted;
        this.editor = editor;
    }

    @Override
    public final void run() {
        // Twelve arguments in the constructor's order; the EditTexts and Lists share types, so a
        // wrong order still compiles.
        this.screens.reviewStockEntry(this.date, this.handler, this.confirmer, this.note, this.lines, this.type, this.source, this.warehouseKeys, this.warehouse, this.warehouseValues, this.submitted, this.editor);
    }
}
