package com.pritavo.employee.v2;

import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/**
 * Runnable that keeps the screen and the values captured when it was built, so the classification
 * step can run later with those same lists, spinners, dialog and JSON object.
 */
public final /* synthetic */ class ThreeModuleScreens$$ExternalSyntheticLambda148 implements Runnable {
    public final /* synthetic */ ThreeModuleScreens f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ Ui.Dlg f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ Spinner f$8;

    public /* synthetic */ ThreeModuleScreens$$ExternalSyntheticLambda148(ThreeModuleScreens threeModuleScreens, List list, List list2, Ui.Dlg dlg, JSONObject jsonObject, List list3, Spinner spinner, Spinner spinner2, Spinner spinner3) {
        this.f$0 = threeModuleScreens;
        this.f$1 = list;
        this.f$2 = list2;
        this.f$3 = dlg;
        this.f$4 = jsonObject;
        this.f$5 = list3;
        this.f$6 = spinner;
        this.f$7 = spinner2;
        this.f$8 = spinner3;
    }

    @Override
    public final void run() {
        // Arguments go in capture order; the Lists and Spinners share types, so swapping two still
        // compiles.
        this.f$0._lambda$classification$58$com_pritavo_employee_v2_ThreeModuleScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
