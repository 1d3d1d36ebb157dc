/*
 * Checks two custom controls against real layout under Robolectric. ColumnGridLayoutManager starts
 * from a given span count and changes it to fit the grid's width once a layout pass has run,
 * unless the adaptive_columns boolean resource is false. CustomCheckboxPreference is shown to lift
 * its title's one-line limit when it is bound to a row.
 */
package com.eldevan.djkupujapuja;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	// The span count of a grid of the given width, laid out in an activity as an app does
	private static int columns(Context context, Activity activity, int width)
	{
		// Sets the grid as the activity's content at the given width and a height of 100, and
		// reads the span count after the main looper has run the layout.
		RecyclerView grid = new RecyclerView(context);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(context, 3);
		grid.setLayoutManager(layoutManager);
		activity.setContentView(grid, new ViewGroup.LayoutParams(width, 100));
		// Before layout the manager still holds the span count it was given.
		assertEquals(3, layoutManager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	@Test
	public void gridColumnsAdaptToTheWidthOnceItIsKnown()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reference 1200 for 3 columns: 400 a column
		assertEquals(4, columns(activity, activity, 1700));
		// A width of 800 still gives 3 columns, and 2400 gives 2400 / 400 = 6.
		assertEquals(3, columns(activity, activity, 800));
		assertEquals(6, columns(activity, activity, 2400));

		// Attached again, it adapts its own span count, not the one it adapted before
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		RecyclerView grid = (RecyclerView) content.getChildAt(0);
		content.removeView(grid);
		content.addView(grid);
		shadowOf(Looper.getMainLooper()).idle();
		// The span count is recomputed from the given count of 3, so 2400 wide still gives 6 and
		// not the 12 that scaling from 6 would give.
		assertEquals(6, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void gridKeepsItsSpanCountWithoutAdaptiveColumns()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The wrapped resources report false only for adaptive_columns and delegate every other
		// lookup.
		final Resources base = activity.getResources();
		@SuppressWarnings("deprecation")
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
		{
			@Override
			public boolean getBoolean(int id)
			{
				return id != R.bool.adaptive_columns && super.getBoolean(id);
			}
		};
		// The grid and its manager read resources from this context, while the activity still
		// hosts the view.
		Context context = new ContextWrapper(activity)
		{
			@Override
			public Resources getResources()
			{
				return resources;
			}
		};
		assertEquals(3, columns(context, activity, 1700));
	}

	@Test
	public void checkboxPreferenceTitleWraps()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A title too long for one line of the settings screen");
		View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
		TextView title = (TextView) row.findViewById(android.R.id.title);
		// The inflated layout limits the title to one line until the row is bound.
		assertEquals(1, title.getMaxLines());

		// Binding builds a test view holder around the row, and the preference sets the title text
		// and lifts the line limit.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertEquals("A title too long for one line of the settings screen", title.getText().toString());
	}
}
