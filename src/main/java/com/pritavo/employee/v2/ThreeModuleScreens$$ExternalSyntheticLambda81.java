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
public final /* synthetic */ class ThreeModuleScreens$$ExternalSyntheticLambda81 implements Runnable {
    public final /* synthetic */ ThreeModuleScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ ArrayList f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ JSONObject f$7;
    public final /* synthetic */ List f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ List f$10;
    /**
     * The array is shared by reference, so flags set by the handler are seen by anyone else
     * holding it.
     */
    public final /* synthetic */ boolean[] f$11;
    public final /* synthetic */ Ui.Dlg f$12;

    public /* synthetic */ ThreeModuleScreens$$ExternalSyntheticLambda81(ThreeModuleScreens threeModuleScreens, EditText editText, EditText editText2, EditText editText3, EditText editText4, ArrayList arrayList, String str, JSONObject jsonObject, List list, Spinner spinner, List list2, boolean[] flags, Ui.Dlg dlg) {
        this.f$0 = threeModuleScreens;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = arrayList;
        this.f$6 = str;
        this.f$7 = jsonObject;
        this.f$8 = list;
        this.f$9 = spinner;
        this.f$10 = list2;
        this.f$11 = flags;
        this.f$12 = dlg;
    }

    @Override
    public final void run() {
        // Twelve arguments in capture order; the EditTexts and Lists share types, so a wrong order
        // still compiles.
        this.f$0._lambda$stockEditor$133$com_pritavo_employee_v2_ThreeModuleScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
