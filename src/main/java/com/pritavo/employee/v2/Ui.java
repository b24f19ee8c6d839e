/*
 * Builds the app's interface in code rather than from layout files. col and dimen turn short token
 * strings into color and dimension resources, shape turns those into rounded backgrounds, and the
 * label, button, input and other factories combine text sizes, colors and backgrounds into ready
 * widgets. Dlg stacks such widgets in a scrolling AlertDialog with an error line at the top. Its
 * cancel and confirm buttons must be declared before show, because show is where their click
 * handlers are attached.
 */
package com.pritavo.employee.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class Ui {
    private Ui() {
    }

    /**
     * Maps a color token to its resource and resolves it against the context's theme; an unknown
     * or null token falls through every branch and yields ink.
     */
    static int col(Context context, String token) {
        int id = R.color.ink;
        if ("ink".equals(token)) {
            id = R.color.ink;
        } else if ("ink2".equals(token)) {
            id = R.color.ink2;
        } else if ("muted".equals(token)) {
            id = R.color.muted;
        } else if ("line".equals(token)) {
            id = R.color.line;
        } else if ("line_strong".equals(token)) {
            id = R.color.line_strong;
        } else if ("bg".equals(token)) {
            id = R.color.bg;
        } else if ("bg2".equals(token)) {
            id = R.color.bg2;
        } else if ("surface".equals(token)) {
            id = R.color.surface;
        } else if ("blue".equals(token)) {
            id = R.color.blue;
        } else if ("blue_hover".equals(token)) {
            id = R.color.blue_hover;
        } else if ("blue_soft".equals(token)) {
            id = R.color.blue_soft;
        } else if ("blue_line".equals(token)) {
            id = R.color.blue_line;
        } else if ("purple".equals(token)) {
            id = R.color.purple;
        } else if ("ok".equals(token)) {
            id = R.color.ok;
        } else if ("ok_soft".equals(token)) {
            id = R.color.ok_soft;
        } else if ("warn".equals(token)) {
            id = R.color.warn;
        } else if ("warn_soft".equals(token)) {
            id = R.color.warn_soft;
        } else if ("danger".equals(token)) {
            id = R.color.danger;
        } else if ("danger_soft".equals(token)) {
            id = R.color.danger_soft;
        } else if ("info_soft".equals(token)) {
            id = R.color.info_soft;
        } else if ("disabled".equals(token)) {
            id = R.color.disabled;
        }
        return context.getResources().getColor(id, context.getTheme());
    }

    /**
     * Maps a dimension token to its resource and returns its size in pixels as a float, already
     * scaled for screen density; an unknown or null token falls back to pad.
     */
    static float dimen(Context context, String token) {
        int id = R.dimen.pad;
        if ("pad".equals(token)) {
            id = R.dimen.pad;
        } else if ("pad_sm".equals(token)) {
            id = R.dimen.pad_sm;
        } else if ("gap".equals(token)) {
            id = R.dimen.gap;
        } else if ("gap_sm".equals(token)) {
            id = R.dimen.gap_sm;
        } else if ("radius".equals(token)) {
            id = R.dimen.radius;
        } else if ("radius_input".equals(token)) {
            id = R.dimen.radius_input;
        } else if ("touch".equals(token)) {
            id = R.dimen.touch;
        } else if ("input_h".equals(token)) {
            id = R.dimen.input_h;
        } else if ("row_h".equals(token)) {
            id = R.dimen.row_h;
        } else if ("button_h".equals(token)) {
            id = R.dimen.button_h;
        } else if ("text_body".equals(token)) {
            id = R.dimen.text_body;
        } else if ("text_small".equals(token)) {
            id = R.dimen.text_small;
        } else if ("text_h1".equals(token)) {
            id = R.dimen.text_h1;
        } else if ("text_h2".equals(token)) {
            id = R.dimen.text_h2;
        } else if ("text_h3".equals(token)) {
            id = R.dimen.text_h3;
        } else if ("logo_h".equals(token)) {
            id = R.dimen.logo_h;
        }
        return context.getResources().getDimension(id);
    }

    /**
     * Pixel size truncated toward zero for integer APIs such as padding, so a 10.7 px dimension
     * becomes 10.
     */
    static int dim(Context context, String token) {
        return (int) dimen(context, token);
    }

    /**
     * Builds a filled rounded rectangle from a radius token and a fill token; a null stroke token
     * leaves it without a border.
     */
    static GradientDrawable shape(Context context, String radius, String fill, String stroke) {
        GradientDrawable drawable = new GradientDrawable();
        // A rectangle, rounded by the corner radius below.
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(col(context, fill));
        drawable.setCornerRadius(dimen(context, radius));
        if (stroke != null) {
            // The border width is a sixth of gap_sm in whole pixels, with a floor of 1. A 12 px
            // gap gives 2 px; below 6 px the division yields 0, which is raised to 1.
            drawable.setStroke(Math.max(1, dim(context, "gap_sm") / 6), col(context, stroke));
        }
        return drawable;
    }

    static GradientDrawable cardBg(Context context) {
        return shape(context, "radius", "surface", "line");
    }

    static GradientDrawable softBg(Context context, String fill, String stroke) {
        return shape(context, "radius", fill, stroke);
    }

    /**
     * Shared base for every text factory below: color and size come from tokens, and bold switches
     * to the default bold face.
     */
    static TextView label(Context context, String text, String color, String size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(col(context, color));
        // The unit is raw pixels; dimen already returns pixels, so a scaled unit would enlarge the
        // text twice.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(context, size));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        // Line height is 1.35 times the text size, and with font padding off the text box hugs the
        // glyphs, so the paddings set elsewhere control spacing.
        view.setLineSpacing(0.0f, 1.35f);
        view.setIncludeFontPadding(false);
        return view;
    }

    static TextView body(Context context, String text) {
        return label(context, text, "ink2", "text_body", false);
    }

    static TextView muted(Context context, String text) {
        return label(context, text, "muted", "text_small", false);
    }

    static TextView h1(Context context, String text) {
        return label(context, text, "ink", "text_h1", true);
    }

    static TextView h2(Context context, String text) {
        return label(context, text, "ink", "text_h2", true);
    }

    static TextView h3(Context context, String text) {
        return label(context, text, "ink", "text_h3", true);
    }

    /**
     * Empty danger-colored small text, filled in later to show an error message.
     */
    static TextView notice(Context context) {
        return label(context, "", "danger", "text_small", false);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A vertical column padded on all sides with pad, on the surface-filled card background with a
     * line border.
     */
    static LinearLayout card(Context context) {
        LinearLayout column = column(context);
        int pad = dim(context, "pad");
        column.setPadding(pad, pad, pad, pad);
        column.setBackground(cardBg(context));
        return column;
    }

    /**
     * Only "primary" and "danger" are recognized; any other style, "secondary" included, draws ink
     * text on a surface fill with a line_strong border. Primary puts surface-colored text on a
     * blue fill, and danger uses the danger color for both text and border.
     */
    static Button button(Context context, String text, String style) {
        boolean primary = "primary".equals(style);
        boolean danger = "danger".equals(style);
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(context, "text_body"));
        button.setTextColor(col(context, primary ? "surface" : danger ? "danger" : "ink"));
        int padX = dim(context, "pad_sm");
        int padY = dim(context, "gap");
        button.setPadding(padX, padY, padX, padY);
        int minHeight = dim(context, "button_h");
        // TextView and View each keep their own minimum height, so both are set to button_h.
        button.setMinHeight(minHeight);
        button.setMinimumHeight(minHeight);
        // Zeroing both minimum widths lets a short label produce a narrow button instead of one
        // held to the theme's default width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(shape(context, "radius", primary ? "blue" : "surface", danger ? "danger" : "line_strong"));
        return button;
    }

    static Button primary(Context context, String text) {
        return button(context, text, "primary");
    }

    static Button secondary(Context context, String text) {
        return button(context, text, "secondary");
    }

    static Button danger(Context context, String text) {
        return button(context, text, "danger");
    }

    /**
     * password marks a password field.
     */
    static EditText input(Context context, String hint, boolean password) {
        EditText field = new EditText(context);
        field.setHint(hint);
        if (password) {
            // For a password field, saving the view state and freezing its text are both turned
            // off, so the typed value is not kept in the state saved across activity recreation.
            field.setSaveEnabled(false);
            field.setFreezesText(false);
        }
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(context, "text_body"));
        field.setTextColor(col(context, "ink"));
        field.setHintTextColor(col(context, "muted"));
        int pad = dim(context, "pad_sm");
        field.setPadding(pad, pad, pad, pad);
        field.setBackground(shape(context, "radius_input", "surface", "line_strong"));
        if (password) {
            // Masks the typed characters; a non-password field keeps the EditText default input
            // type.
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return field;
    }

    /**
     * Horizontal bar that animates without a known amount, hidden until a caller makes it visible.
     */
    static ProgressBar progress(Context context) {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        return bar;
    }

    /**
     * Warning-colored strip that stays hidden until setEnabled gives it a reason.
     */
    static TextView reasonBar(Context context) {
        TextView label = label(context, "", "warn", "text_small", false);
        int pad = dim(context, "pad_sm");
        label.setPadding(pad, pad, pad, pad);
        label.setBackgroundColor(col(context, "warn_soft"));
        label.setVisibility(View.GONE);
        return label;
    }

    /**
     * Either view may be null and is then skipped. A disabled button is faded to 55% opacity. The
     * bar is cleared and hidden when the button is enabled or the reason is null or empty. Only a
     * disabled state with a non-empty reason shows the bar, with a fixed prefix before the reason.
     */
    static void setEnabled(Button button, boolean enabled, TextView bar, String reason) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 1.0f : 0.55f);
        }
        if (bar != null) {
            if (enabled || reason == null || reason.length() <= 0) {
                bar.setText("");
                bar.setVisibility(View.GONE);
                return;
            }
            bar.setText("按钮不可用原因：" + reason);
            bar.setVisibility(View.VISIBLE);
        }
    }

    static CheckBox acknowledgement(Context context, String text) {
        CheckBox box = new CheckBox(context);
        box.setText(text);
        box.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen(context, "text_body"));
        box.setTextColor(col(context, "ink"));
        return box;
    }

    /**
     * Views are appended to body below the notice line, and the chainable methods return this so
     * calls can be strung together.
     */
    static final class Dlg {
        final Activity activity;
        final LinearLayout body;
        /**
         * Run by a positive-button click; stays null when confirm was never called, and wire then
         * attaches nothing.
         */
        Runnable onConfirm;
        final TextView notice;
        final AlertDialog dialog;

        Dlg(Activity activity, String title) {
            this.activity = activity;
            this.body = column(activity);
            int pad = Ui.dim(activity, "pad");
            this.body.setPadding(pad, Ui.dim(activity, "pad_sm"), pad, pad);
            this.notice = Ui.notice(activity);
            this.notice.setVisibility(View.GONE);
            // Added in the constructor so the error line stays above every view appended later by
            // add.
            this.body.addView(this.notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(this.body);
            // Limits the content to 70% of the screen height; a 2000 px tall display gives a 1400
            // px cap.
            final int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7);
            this.dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).create();
            // Cap the scroll area height once the dialog shows
            this.dialog.setOnShowListener(d -> {
                ViewGroup.LayoutParams params = scroll.getLayoutParams();
                // The laid-out height is compared, since the dialog gives its view the match
                // constant; only a scroll area taller than the cap is lowered to it.
                if (params != null && scroll.getHeight() > maxHeight) {
                    params.height = maxHeight;
                    scroll.setLayoutParams(params);
                }
            });
        }

        /**
         * topMargin is in pixels; the view spans the full width and keeps its own height.
         */
        Dlg add(View view, int topMargin) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = topMargin;
            this.body.addView(view, params);
            return this;
        }

        /**
         * Default spacing between stacked views is the gap_sm dimension.
         */
        Dlg add(View view) {
            return add(view, Ui.dim(this.activity, "gap_sm"));
        }

        Dlg text(String text) {
            return add(Ui.body(this.activity, text));
        }

        Dlg muted(String text) {
            return add(Ui.muted(this.activity, text));
        }

        /**
         * A null or empty message hides the notice line and any other message shows it; the
         * dialog's other views are not touched.
         */
        Dlg error(String message) {
            this.notice.setText(message);
            this.notice.setVisibility((message == null || message.length() == 0) ? View.GONE : View.VISIBLE);
            return this;
        }

        Dlg cancel(String label) {
            // A null listener only creates the negative button; wire sets its click handler.
            this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, label, (DialogInterface.OnClickListener) null);
            return this;
        }

        Dlg confirm(String label, Runnable action) {
            this.onConfirm = action;
            // The positive button's click runs onConfirm in place of the dialog's own
            // handler, so the dialog stays open until the runnable dismisses it.
            this.dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, (DialogInterface.OnClickListener) null);
            return this;
        }

        /**
         * getButton returns a button only after the dialog has been shown, which is why show calls
         * this. A button that was never declared comes back null and is skipped.
         */
        private void wire() {
            if (this.onConfirm != null) {
                Button positive = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positive != null) {
                    positive.setOnClickListener(view -> this.onConfirm.run());
                }
            }
            Button negative = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) {
                // The negative button only dismisses, in place of the dialog's own click path.
                negative.setOnClickListener(view -> this.dialog.dismiss());
            }
        }

        void show() {
            this.dialog.show();
            // The buttons exist now; a handler that a caller sets after show() replaces these.
            wire();
        }

        /**
         * A confirm action needs this to close the dialog, since its click leaves the dialog open.
         */
        void dismiss() {
            this.dialog.dismiss();
        }
    }
}
