/*
 * Splits the full list of emoticon paths into pages of eighteen and builds each page's GridView
 * only when the pager asks for it. Each page gets its own slice of the list and shares one click
 * listener. A grid is added to the container when it is instantiated and removed when it is
 * destroyed, and the grid view itself is the page key.
 */
package com.zenbeto.spst;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pages of the emoticon picker, each a grid of EMOTICONS_PER_PAGE images.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private static final int EMOTICONS_PER_PAGE = 18;

	private FragmentActivity activity;
	private ArrayList<String> paths;
	private EmoticonsGridAdapter.KeyClickListener listener;

	public EmoticonsPagerAdapter(FragmentActivity activity,
			ArrayList<String> paths, EmoticonsGridAdapter.KeyClickListener listener) {
		this.activity = activity;
		this.paths = paths;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// This is ceiling division. For example, 40 paths give (40 + 17) / 18 = 3 pages, the last
		// holding 4, and an empty list gives 0 pages.
		return (paths.size() + EMOTICONS_PER_PAGE - 1) / EMOTICONS_PER_PAGE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = (GridView) activity.getLayoutInflater().inflate(
				R.layout.emoticons_grid, container, false);
		int start = position * EMOTICONS_PER_PAGE;
		// The page slice is copied, and its end is capped at the list size so the last page can be
		// short. For example, page 2 of 40 paths covers indices 36 to 39.
		grid.setAdapter(new EmoticonsGridAdapter(activity, new ArrayList<String>(
				paths.subList(start, Math.min(start + EMOTICONS_PER_PAGE, paths.size()))),
				listener));
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the grid itself as the page's key.
		return view == object;
	}
}
