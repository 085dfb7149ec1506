package ui.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import np.com.softwel.nwash_wq.R;
import np.com.softwel.nwash_wq.utils.ColorPicker;

/**
 * <p>A simple color-picker dialog</p>
 * <p>
 * <pre>
 *     ColorPickerDialog dialog = new ColorPickerDialog(activity, color, new OnColorSelectedListener() {
 * 	        public void onColorSelected(int color) {
 *          	// do something
 *          }
 *      });
 * dialog.show();
 * </pre>
 */
public class ColorPickerDialog extends AlertDialog {


    private ColorPicker colorPicker;
    private SeekBar opacitySeekBar;
    private TextView opacityLabel;

    private final OnColorSelectedListener listener;

    /**
     * Both buttons share this listener. It reads fields assigned in the constructors, so they are
     * set before any click can happen.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_POSITIVE:
                    int selectedColor = colorPicker.getColor();
                    // Visibility is the only sign of which constructor built this dialog. When the
                    // bar is gone, the picker's color is passed on unchanged, alpha included.
                    if (opacitySeekBar.getVisibility() != View.GONE) {
                        // Progress 0..100 is scaled to alpha 0..255 and truncated, so 50 gives
                        // 127. The picker's own red, green and blue values are kept.
                        selectedColor = Color.argb((int) (opacitySeekBar.getProgress() / 100.0 * 255.0), Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));

                    }
                    listener.onColorSelected(selectedColor);
                    break;
                case BUTTON_NEGATIVE:
                    dialog.dismiss();//Cancel
                    break;
            }
        }
    };

    public interface OnColorSelectedListener {
        /**
         * Called when a color is picked
         *
         * @param color ARGB value of the selected color
         */
        void onColorSelected(int color);
    }

    /**
     * Color picker without opacity seek bar
     *
     * @param context  Context app context
     * @param color    ARGB color initially shown in the picker
     * @param listener OnColorSelectedListener  where the selected color is returned
     */
    public ColorPickerDialog(final Context context, final int color, final
    OnColorSelectedListener listener) {
        super(context);

        this.listener = listener;
        // The layout must contain seekOpacity, lblOpacity and colorPicker, or the view lookups
        // below return null.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);

        opacitySeekBar = view.findViewById(R.id.seekOpacity);
        opacityLabel = view.findViewById(R.id.lblOpacity);
        colorPicker = view.findViewById(R.id.colorPicker);

        /* turn off the opacity seek bar */
        opacityLabel.setVisibility(View.GONE);
        opacitySeekBar.setVisibility(View.GONE);

        colorPicker.setColor(color);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
        // The content view is set last, after the picker and buttons are configured.
        setView(view);
    }

    /**
     * Support for color selection with a percentage opacity value
     *
     * @param context     app context
     * @param color       ARGB color initially shown in the picker
     * @param withOpacity boolean switch to turn the opacity seek bar on or off
     * @param listener    callback where the selected color will be returned
     */
    public ColorPickerDialog(final Context context, int color, boolean withOpacity, final OnColorSelectedListener listener) {
        super(context);

        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);

        opacitySeekBar = view.findViewById(R.id.seekOpacity);
        opacityLabel = view.findViewById(R.id.lblOpacity);
        colorPicker = view.findViewById(R.id.colorPicker);

        colorPicker.setColor(color);

        if (withOpacity) {
            opacityLabel.setVisibility(View.VISIBLE);
            opacitySeekBar.setVisibility(View.VISIBLE);
            // The maximum is set before the progress, so the progress reads directly as a
            // percentage.
            opacitySeekBar.setMax(100);
            // Alpha is converted to a percentage and truncated, so 128 gives 50. Pressing OK
            // without moving the bar then returns alpha 127, not 128.
            opacitySeekBar.setProgress((int) (Color.alpha(color) / 255.0 * 100.0));
            opacityLabel.setText("Opacity: " + opacitySeekBar.getProgress() + "%");

            // The listener is attached after setProgress, which is why the first label text is set
            // by hand just above.
            opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This also runs for changes that are not made by the user, so the label
                    // always matches the bar.
                    opacityLabel.setText("Opacity: " + progress + "%");
                }
            });

            setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
            setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
        } else {
            opacityLabel.setVisibility(View.GONE);
            opacitySeekBar.setVisibility(View.GONE);
            setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
            setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
        }

        setView(view);
    }


}
