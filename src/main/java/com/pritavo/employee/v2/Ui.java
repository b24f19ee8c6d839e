package com.pritavo.employee.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Static helpers that build themed views from color and dimension resources looked up by name; not
 * instantiable.
 */
final class Ui {
    private Ui() {
    }

    /**
     * Maps a token name to a color resource. Unknown or null names fall back to ink rather than
     * failing.
     */
    static int col(Context context, String str) {
        int i = R.color.ink;
        if ("ink".equals(str)) {
            i = R.color.ink;
        } else if ("ink2".equals(str)) {
            i = R.color.ink2;
        } else if ("muted".equals(str)) {
            i = R.color.muted;
        } else if ("line".equals(str)) {
            i = R.color.line;
        } else if ("line_strong".equals(str)) {
            i = R.color.line_strong;
        } else if ("bg".equals(str)) {
            i = R.color.bg;
        } else if ("bg2".equals(str)) {
            i = R.color.bg2;
        } else if ("surface".equals(str)) {
            i = R.color.surface;
        } else if ("blue".equals(str)) {
            i = R.color.blue;
        } else if ("blue_hover".equals(str)) {
            i = R.color.blue_hover;
        } else if ("blue_soft".equals(str)) {
            i = R.color.blue_soft;
        } else if ("blue_line".equals(str)) {
            i = R.color.blue_line;
        } else if ("purple".equals(str)) {
            i = R.color.purple;
        } else if ("ok".equals(str)) {
            i = R.color.ok;
        } else if ("ok_soft".equals(str)) {
            i = R.color.ok_soft;
        } else if ("warn".equals(str)) {
            i = R.color.warn;
        } else if ("warn_soft".equals(str)) {
            i = R.color.warn_soft;
        } else if ("danger".equals(str)) {
            i = R.color.danger;
        } else if ("danger_soft".equals(str)) {
            i = R.color.danger_soft;
        } else if ("info_soft".equals(str)) {
            i = R.color.info_soft;
        } else if ("disabled".equals(str)) {
            i = R.color.disabled;
        }
        return context.getResources().getColor(i, context.getTheme());
    }

    /**
     * Maps a token name to a dimension in pixels. Unknown or null names fall back to pad.
     */
    static float dimen(Context context, String str) {
        int i = R.dimen.pad;
        if ("pad".equals(str)) {
            i = R.dimen.pad;
        } else if ("pad_sm".equals(str)) {
            i = R.dimen.pad_sm;
        } else if ("gap".equals(str)) {
            i = R.dimen.gap;
        } else if ("gap_sm".equals(str)) {
            i = R.dimen.gap_sm;
        } else if ("radius".equals(str)) {
            i = R.dimen.radius;
        } else if ("radius_input".equals(str)) {
            i = R.dimen.radius_input;
        } else if ("touch".equals(str)) {
            i = R.dimen.touch;
        } else if ("input_h".equals(str)) {
            i = R.dimen.input_h;
        } else if ("row_h".equals(str)) {
            i = R.dimen.row_h;
        } else if ("button_h".equals(str)) {
            i = R.dimen.button_h;
        } else if ("text_body".equals(str)) {
            i = R.dimen.text_body;
        } else if ("text_small".equals(str)) {
            i = R.dimen.text_small;
        } else if ("text_h1".equals(str)) {
            i = R.dimen.text_h1;
        } else if ("text_h2".equals(str)) {
            i = R.dimen.text_h2;
        } else if ("text_h3".equals(str)) {
            i = R.dimen.text_h3;
        } else if ("logo_h".equals(str)) {
            i = R.dimen.logo_h;
        }
        return context.getResources().getDimension(i);
    }

    /**
     * Truncates toward zero, e.g. 10.8 px becomes 10.
     */
    static int dim(Context context, String str) {
        return (int) dimen(context, str);
    }

    /**
     * Arguments are radius token, fill token, then an optional stroke token; a null stroke draws
     * no border.
     */
    static GradientDrawable shape(Context context, String str, String str2, String str3) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // 0 selects a rectangle, rounded by the corner radius below.
        gradientDrawable.setShape(0);
        gradientDrawable.setColor(col(context, str2));
        gradientDrawable.setCornerRadius(dimen(context, str));
        if (str3 != null) {
            // Border is a sixth of gap_sm but never under 1 px: gap_sm of 12 px gives 2 px, and 4
            // px gives 0, which is raised to 1.
            gradientDrawable.setStroke(Math.max(1, dim(context, "gap_sm") / 6), col(context, str3));
        }
        return gradientDrawable;
    }

    static GradientDrawable cardBg(Context context) {
        return shape(context, "radius", "surface", "line");
    }

    static GradientDrawable softBg(Context context, String str, String str2) {
        return shape(context, "radius", str, str2);
    }

    static TextView label(Context context, String str, String str2, String str3, boolean z) {
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextColor(col(context, str2));
        // Unit 0 is raw pixels; dimen already returns pixels, so a scaled unit would enlarge the
        // text twice.
        textView.setTextSize(0, dimen(context, str3));
        if (z) {
            // Style 1 is bold.
            textView.setTypeface(Typeface.DEFAULT, 1);
        }
        textView.setLineSpacing(0.0f, 1.35f);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    static TextView body(Context context, String str) {
        return label(context, str, "ink2", "text_body", false);
    }

    static TextView muted(Context context, String str) {
        return label(context, str, "muted", "text_small", false);
    }

    static TextView h1(Context context, String str) {
        return label(context, str, "ink", "text_h1", true);
    }

    static TextView h2(Context context, String str) {
        return label(context, str, "ink", "text_h2", true);
    }

    static TextView h3(Context context, String str) {
        return label(context, str, "ink", "text_h3", true);
    }

    static TextView notice(Context context) {
        return label(context, "", "danger", "text_small", false);
    }

    static LinearLayout column(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        // 1 is vertical orientation.
        linearLayout.setOrientation(1);
        return linearLayout;
    }

    static LinearLayout card(Context context) {
        LinearLayout column = column(context);
        int dim = dim(context, "pad");
        column.setPadding(dim, dim, dim, dim);
        column.setBackground(cardBg(context));
        return column;
    }

    static Button button(Context context, String str, String str2) {
        // primary gives surface text on blue; danger gives danger text and border; any other style
        // gets ink text on surface with a line_strong border.
        boolean z = "primary".equals(str2);
        boolean equals = "danger".equals(str2);
        Button button = new Button(context);
        button.setText(str);
        button.setAllCaps(false);
        button.setTextSize(0, dimen(context, "text_body"));
        button.setTextColor(col(context, z ? "surface" : equals ? "danger" : "ink"));
        int dim = dim(context, "pad_sm");
        int dim2 = dim(context, "gap");
        button.setPadding(dim, dim2, dim, dim2);
        int dim3 = dim(context, "button_h");
        // The text view and the base view keep separate minimums, so height and width are set on
        // both; setting only one leaves the default button size in force.
        button.setMinHeight(dim3);
        button.setMinimumHeight(dim3);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(shape(context, "radius", z ? "blue" : "surface", equals ? "danger" : "line_strong"));
        return button;
    }

    static Button primary(Context context, String str) {
        return button(context, str, "primary");
    }

    static Button secondary(Context context, String str) {
        return button(context, str, "secondary");
    }

    static Button danger(Context context, String str) {
        return button(context, str, "danger");
    }

    /**
     * z marks a password field.
     */
    static EditText input(Context context, String str, boolean z) {
        EditText editText = new EditText(context);
        editText.setHint(str);
        if (z) {
            // Keeps the typed text out of saved state, so it is not restored after the view is
            // recreated.
            editText.setSaveEnabled(false);
            editText.setFreezesText(false);
        }
        editText.setTextSize(0, dimen(context, "text_body"));
        editText.setTextColor(col(context, "ink"));
        editText.setHintTextColor(col(context, "muted"));
        int dim = dim(context, "pad_sm");
        editText.setPadding(dim, dim, dim, dim);
        editText.setBackground(shape(context, "radius_input", "surface", "line_strong"));
        if (z) {
            // 129 is the text class with the password variation, so characters are masked.
            editText.setInputType(129);
        }
        return editText;
    }

    static ProgressBar progress(Context context) {
        ProgressBar progressBar = new ProgressBar(context, null, 16842872);
        // Starts indeterminate and hidden; callers show it while work runs.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(8);
        return progressBar;
    }

    static TextView reasonBar(Context context) {
        // Hidden until setEnabled supplies a reason.
        TextView label = label(context, "", "warn", "text_small", false);
        int dim = dim(context, "pad_sm");
        label.setPadding(dim, dim, dim, dim);
        label.setBackgroundColor(col(context, "warn_soft"));
        label.setVisibility(8);
        return label;
    }

    /**
     * Either view may be null and is then skipped. The reason shows only when the button is
     * disabled and the reason is non-empty; otherwise the bar is cleared and hidden.
     */
    static void setEnabled(Button button, boolean z, TextView textView, String str) {
        if (button != null) {
            button.setEnabled(z);
            // Disabled buttons are dimmed to 55% opacity.
            button.setAlpha(z ? 1.0f : 0.55f);
        }
        if (textView != null) {
            if (z || str == null || str.length() <= 0) {
                textView.setText("");
                textView.setVisibility(8);
                return;
            }
            textView.setText("按钮不可用原因：" + str);
            textView.setVisibility(0);
        }
    }

    static CheckBox acknowledgement(Context context, String str) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(str);
        checkBox.setTextSize(0, dimen(context, "text_body"));
        checkBox.setTextColor(col(context, "ink"));
        return checkBox;
    }

    /**
     * Scrollable dialog whose body is filled through chained add calls. Call confirm and cancel
     * before show, since click handlers are attached when it is shown.
     */
    static final class Dlg {
        final Activity a;
        final LinearLayout body;
        Runnable onConfirm;
        final TextView notice;
        final AlertDialog dialog;

        Dlg(Activity activity, String str) {
            this.a = activity;
            this.body = column(activity);
            int dim = Ui.dim(activity, "pad");
            this.body.setPadding(dim, Ui.dim(activity, "pad_sm"), dim, dim);
            this.notice = Ui.notice(activity);
            this.notice.setVisibility(8);
            // The notice is added first, so it stays above every view added later.
            this.body.addView(this.notice, new LinearLayout.LayoutParams(-1, -2));
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(this.body);
            // Scroll height cap is 70% of screen height, e.g. 2000 px gives 1400.
            final int i = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7);
            this.dialog = new AlertDialog.Builder(activity).setTitle(str).setView(scrollView).create();
            // Cap the scroll area height once the dialog shows
            this.dialog.setOnShowListener(dialogInterface -> {
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                // The laid-out height is compared, since the dialog gives its view the match
                // constant; only a scroll area taller than the cap is lowered to it.
                if (layoutParams != null && scrollView.getHeight() > i) {
                    layoutParams.height = i;
                    scrollView.setLayoutParams(layoutParams);
                }
            });
        }

        /**
         * i is the top margin in pixels; the view spans the full width and keeps its own height.
         */
        Dlg add(View view, int i) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = i;
            this.body.addView(view, layoutParams);
            return this;
        }

        Dlg add(View view) {
            return add(view, Ui.dim(this.a, "gap_sm"));
        }

        Dlg text(String str) {
            return add(Ui.body(this.a, str));
        }

        Dlg muted(String str) {
            return add(Ui.muted(this.a, str));
        }

        Dlg error(String str) {
            this.notice.setText(str);
            // Null or empty text hides the notice.
            this.notice.setVisibility((str == null || str.length() == 0) ? 8 : 0);
            return this;
        }

        Dlg cancel(String str) {
            // -2 is the negative button. A null listener only creates it; wire sets its click
            // handler.
            this.dialog.setButton(-2, str, (DialogInterface.OnClickListener) null);
            return this;
        }

        Dlg confirm(String str, Runnable runnable) {
            this.onConfirm = runnable;
            // -1 is the positive button. Its click runs onConfirm in place of the dialog's own
            // handler, so the dialog stays open until the runnable dismisses it.
            this.dialog.setButton(-1, str, (DialogInterface.OnClickListener) null);
            return this;
        }

        private void wire() {
            if (this.onConfirm != null) {
                Button button = this.dialog.getButton(-1);
                if (button != null) {
                    // onConfirm is read at click time, so the runnable set last is the one that
                    // runs.
                    button.setOnClickListener(view -> this.onConfirm.run());
                }
            }
            Button button2 = this.dialog.getButton(-2);
            if (button2 != null) {
                button2.setOnClickListener(view -> this.dialog.dismiss());
            }
        }

        void show() {
            this.dialog.show();
            // The buttons exist now; a handler that a caller sets after show() replaces these.
            wire();
        }

        void dismiss() {
            this.dialog.dismiss();
        }
    }
}
