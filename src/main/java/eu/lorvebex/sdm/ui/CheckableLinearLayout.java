/*
 * A LinearLayout row that stores a checked flag, so a list can check it through Checkable.
 */
package eu.lorvebex.sdm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout a list can check, used as a list row.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		// Only stores the flag; nothing is redrawn here.
		this.checked = checked;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// Goes through setChecked, so an override there also covers toggle.
		setChecked(!checked);
	}
}
