/*
 * Builds a picker dialog in code, with 16 swatches in rows of four, and reports the tapped colour.
 * The colour given to the constructor is shown as the larger swatch. setColors and
 * setColorPickListener must be called before show, because show reads both values while building
 * the swatches. Without a listener, a tap only closes the dialog.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour picker: a grid of ColorPickerPanelView swatches. A tap on a swatch reports its colour
 * to the listener and closes the dialog.
 */
public class ColorPickerDialog {

	public interface ColorPickListener {
		void onColorPicked(int color);
	}

	// The dictionary colour table of DictManager.getColor.
	private static final int[] COLORS = {
		0xFFFF0000, 0xFF00AA00, 0xFF0000FF, 0xFFAAAA00,
		0xFFFF00FF, 0xFF00AAAA, 0xFFFF8000, 0xFFFF0080,
		0xFF80AA00, 0xFF8000FF, 0xFF0080FF, 0xFF00AA60,
		0xFF40AAAA, 0xFFAA50AA, 0xFFD15D00, 0xFFFFFFFF };

	private final Context context;
	private final int color;
	/**
	 * Both default to white until setColors changes them.
	 */
	private int innerColor = Color.WHITE;
	private int overlayColor = Color.WHITE;
	private ColorPickListener listener;

	public ColorPickerDialog(Context context, int color) {
		this.context = context;
		this.color = color;
	}

	/** Colours of each swatch's inside and of the tint laid over it (ColorPickerPanelView.setInnerColors). */
	public void setColors(int inner, int overlay) {
		innerColor = inner;
		overlayColor = overlay;
	}

	public void setColorPickListener(ColorPickListener listener) {
		this.listener = listener;
	}

	public void show() {
		// Each swatch cell is 48 dp; at density 2 that is 96 px, with 24 px dialog padding and 12
		// px margins.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(size / 4, size / 4, size / 4, size / 4);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(grid).create();
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new row begins at every fourth swatch, so 16 colours make four full rows.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			final int c = COLORS[i];
			ColorPickerPanelView panel = new ColorPickerPanelView(context);
			panel.setColor(c);
			panel.setInnerColors(innerColor, overlayColor);
			// The current colour is drawn as a larger swatch.
			int pad = c == color ? 0 : size / 8;
			panel.setPadding(pad, pad, pad, pad);
			panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onColorPicked(c);
					}
					// The dialog closes even when no listener is set.
					dialog.dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 8, size / 8, size / 8, size / 8);
			row.addView(panel, params);
		}
		dialog.show();
	}
}
