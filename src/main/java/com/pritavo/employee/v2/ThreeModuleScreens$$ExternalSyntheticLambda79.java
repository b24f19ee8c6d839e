package com.pritavo.employee.v2;

import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runnable for the stock editor that carries a mutable list, the dialog, one spinner and two JSON
 * objects into the screen's handler.
 */
public final /* synthetic */ class ThreeModuleScreens$$ExternalSyntheticLambda79 implements Runnable {
    public final /* synthetic */ ThreeModuleScreens f$0;
    public final /* synthetic */ ArrayList f$1;
    public final /* synthetic */ Ui.Dlg f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ JSONObject f$6;

    public /* synthetic */ ThreeModuleScreens$$ExternalSyntheticLambda79(ThreeModuleScreens threeModuleScreens, ArrayList arrayList, Ui.Dlg dlg, List list, Spinner spinner, JSONObject jsonObject, JSONObject jsonObject2) {
        this.f$0 = threeModuleScreens;
        this.f$1 = arrayList;
        this.f$2 = dlg;
        this.f$3 = list;
        this.f$4 = spinner;
        this.f$5 = jsonObject;
        this.f$6 = jsonObject2;
    }

    @Override
    public final void run() {
        // Both JSONObject values share a type, so their position here is all that tells them
        // apart.
        this.f$0._lambda$stockEditor$129$com_pritavo_employee_v2_ThreeModuleScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
