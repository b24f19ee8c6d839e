package com.pritavo.employee.v2;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable for the stock editor that carries a mutable list, the dialog, one spinner and two JSON
 * objects into the screen's handler.
 */
public final class StockLineAddition implements Runnable {
    public final ThreeModuleScreens screens;
    public final ArrayList<ThreeModuleScreens.StockLine> lines;
    public final Ui.Dlg editor;
    public final List<String> warehouseKeys;
    public final Spinner warehouse;
    public final JSONObject source;
    public final JSONObject fixedMaterial;

    public StockLineAddition(ThreeModuleScreens screens, ArrayList<ThreeModuleScreens.StockLine> lines, Ui.Dlg editor, List<String> warehouseKeys, Spinner warehouse, JSONObject source, JSONObject fixedMaterial) {
        this.screens = screens;
        this.lines = lines;
        this.editor = editor;
        this.warehouseKeys = warehouseKeys;
        this.warehouse = warehouse;
        this.source = source;
        this.fixedMaterial = fixedMaterial;
    }

    @Override
    public final void run() {
        // Both JSONObject values share a type, so their position here is all that tells them
        // apart.
        this.screens.addStockLine(this.lines, this.editor, this.warehouseKeys, this.warehouse, this.source, this.fixedMaterial);
    }
}
