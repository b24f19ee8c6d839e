package com.pritavo.employee.v2;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Runnable holding the screen, three lists, three spinners, a text field and the dialog; running
 * it hands them to the screen's library filters step.
 */
public final /* synthetic */ class ThreeModuleScreens$$ExternalSyntheticLambda32 implements Runnable {
    public final /* synthetic */ ThreeModuleScreens f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ List f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ Ui.Dlg f$8;

    public /* synthetic */ ThreeModuleScreens$$ExternalSyntheticLambda32(ThreeModuleScreens threeModuleScreens, List list, Spinner spinner, List list2, Spinner spinner2, Spinner spinner3, List list3, EditText editText, Ui.Dlg dlg) {
        this.f$0 = threeModuleScreens;
        this.f$1 = list;
        this.f$2 = spinner;
        this.f$3 = list2;
        this.f$4 = spinner2;
        this.f$5 = spinner3;
        this.f$6 = list3;
        this.f$7 = editText;
        this.f$8 = dlg;
    }

    @Override
    public final void run() {
        // Order must match the target's parameters; same-typed Lists and Spinners can be swapped
        // without a compile error.
        this.f$0._lambda$libraryFilters$41$com_pritavo_employee_v2_ThreeModuleScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
