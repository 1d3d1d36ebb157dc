/*
 * Grid layout manager that, once attached, may raise the requested column count so that columns
 * stay close to a reference width taken from LayoutUtils. It does so only when adaptive columns
 * are enabled. If the view has no width yet, the choice waits for a one-shot global-layout
 * listener. The requested count is kept in spanCount, and the computed count goes only to the
 * superclass.
 */
package com.eldevan.djkupujapuja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
	extends GridLayoutManager {

	/**
	 * A weak reference, so the view is not kept alive by this manager; it is cleared again on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/**
	 * Mirrors the span count given to setSpanCount, as the starting point for computeSpanCount;
	 * the adapted count goes to the superclass alone.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);

		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Tries spanCount up to spanCount+8 columns and keeps the count whose column width is closest
	 * to the reference width, stopping once the gap starts growing. It never returns fewer than
	 * spanCount. Example: reference 1200 and spanCount 3 give a 400 target. For a 2000-pixel view,
	 * 3 columns give a loss of 266, 4 give 100, 5 give 0, and 6 give 67, which is larger, so the
	 * loop stops and returns 5.
	 */
	protected final int computeSpanCount(int spanCount) {
		int result = spanCount;

		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			if (recyclerView.getWidth() == 0) {
				// width is not known yet: recompute once the layout is done
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new RelayoutListener(recyclerView)
				);
			} else {
				Context context = recyclerView.getContext();
				if (LayoutUtils.useAdaptiveColumns(context)) {
					int recyclerViewWidth = recyclerView.getWidth();
					int columnWidth = LayoutUtils.getReferenceGridWidth(context) / spanCount;

					int proposedColumnCount = spanCount;
					int currentLoss = Integer.MAX_VALUE;
					int previousLoss = Integer.MAX_VALUE;
					for (int i = 0; i < 9; i++) {
						int numColumns = spanCount + i;
						int widthPerColumn = recyclerViewWidth / numColumns;
						int loss = Math.abs(widthPerColumn - columnWidth);

						if (loss < currentLoss) {
							currentLoss = loss;
							proposedColumnCount = numColumns;
						} else if (loss > previousLoss) {
							break;
						}

						previousLoss = loss;
					}

					result = proposedColumnCount;
				}
			}
		}

		return result;
	}

	/**
	 * Removes itself before recomputing, so it runs at most once. If the width is still 0,
	 * computeSpanCount registers a fresh listener.
	 */
	protected final class RelayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public RelayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Recomputes from the requested count rather than the adapted one, so the results do
			// not build on each other.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
