/*
 * Shows a horizontally scrollable row of text tabs, one per page of a ViewPager, and draws an
 * underline, a sliding indicator and tab dividers beneath them. setViewPager builds the tabs from
 * the adapter's page titles and registers an inner PageListener. That listener keeps
 * currentPosition and currentOffset in step with the pager, scrolls the strip to center the active
 * tab and forwards every callback to the optional delegate listener. onDraw and updateTabColors
 * both read that shared position, so setViewPager must be called before the strip shows any tabs
 * or tracks paging.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page showing getPageTitle, a tap switches the page,
 * and an indicator line follows the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Holds the tab views in page order, so child index i is the tab for adapter page i.
	 */
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegateListener;
	/**
	 * Page the indicator starts from; currentOffset (0 up to below 1) is how far the pager has
	 * moved toward the next page. PageListener writes both and onDraw reads them.
	 */
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	/**
	 * Heights are in pixels, measured up from the bottom edge of the strip.
	 */
	private int indicatorHeight = 8;
	private int underlineHeight = 2;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets the weight-1 tabs stretch across the whole width when together they
		// are narrower than the strip.
		setFillViewport(true);
		// A scroll view skips onDraw by default, and the indicator and dividers are painted there,
		// so drawing must be enabled.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(new PageListener());
		// Clears the tabs of any earlier pager so the children match the new adapter one to one.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Converts 12 dp of horizontal padding to pixels for this screen, e.g. 24 px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Copied to a final local so each click listener keeps its own page index rather than
			// the loop counter.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
		}
		// Starts from the pager's current page so the right tab is colored before any scroll
		// callback arrives.
		currentPosition = pager.getCurrentItem();
		updateTabColors();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegateListener = listener;
	}

	/**
	 * Indicator, height and divider values are only used in onDraw, so a redraw is enough. Text
	 * colors instead go through updateTabColors.
	 */
	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		underlineHeight = px;
		invalidate();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		updateTabColors();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		updateTabColors();
	}

	/**
	 * The tab at currentPosition gets selectedTextColor and every other tab gets textColor. Does
	 * nothing while there are no tabs.
	 */
	private void updateTabColors() {
		int selected = currentPosition;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? selectedTextColor : textColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (isInEditMode() || count == 0) {
			return;
		}
		// The underline runs the whole container width, which can exceed the visible width when
		// the tabs scroll.
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		// The indicator slides between the current tab and the next one while the pager scrolls.
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft();
		float right = tab.getRight();
		// Interpolates linearly toward the next tab. With offset 0.25, the current tab spanning 0
		// to 100 and the next spanning 100 to 220, the indicator spans 25 to 130. The last tab has
		// no next tab, so this step is skipped there.
		if (currentOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
			right = currentOffset * next.getRight() + (1f - currentOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		paint.setColor(dividerColor);
		// Draws a one-pixel divider after every tab except the last, covering the middle half of
		// the height.
		for (int i = 0; i < count - 1; i++) {
			View child = tabsContainer.getChildAt(i);
			canvas.drawRect(child.getRight(), height / 4, child.getRight() + 1, height * 3 / 4, paint);
		}
	}

	/**
	 * Updates the strip's shared position state from the pager first, then passes the same
	 * arguments to delegateListener, so a delegate always sees the strip already updated.
	 */
	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			// The position can name a page with no tab, so a missing child is skipped rather than
			// scrolled to.
			if (tab != null) {
				// Scrolls so the tab is centered: in a 400 px strip, a 100 px tab at left 300
				// gives a target of 300 - (400 - 100) / 2 = 150.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Text colors change only on selection, not while scrolling, so the highlighted tab
			// switches once per page change.
			currentPosition = position;
			currentOffset = 0f;
			updateTabColors();
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When paging comes to rest, the position is reread from the pager and the offset
			// cleared, so the indicator sits exactly under the settled tab.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentOffset = 0f;
				invalidate();
			}
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
