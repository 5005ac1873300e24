/*
 * Fixed tables of layouts. Each item gives an id, a column count, a row count and, for
 * multi-filter layouts, one filter id per cell.
 */
package com.android.jcam.submenu;

/**
 * The camera's screen layouts: plain grids, where each cell is one shot, and multi-filter
 * layouts, where one shot is shown in every cell with a filter of its own.
 */
public class ScreenLayoutMenu {

	/**
	 * A layout has mCol * mRow cells. When mFilterIds is set it holds exactly that many ids, as
	 * both MULTIFILTER_ITEMS entries show: 2 x 1 with two ids, 2 x 2 with four.
	 */
	public static class ScreenLayoutItem {
		public final int mId;
		public final int mCol;
		public final int mRow;
		/**
		 * The filter ids of the cells, left to right and top to bottom, the default of
		 * AppSettings.readMultiFilterDivision. Null for a plain grid.
		 */
		public final int[] mFilterIds;

		public ScreenLayoutItem(int id, int col, int row, int[] filterIds){
			mId = id;
			mCol = col;
			mRow = row;
			mFilterIds = filterIds;
		}
	}

	/**
	 * Id 0 is the single shot. The camera's layout button steps through these in order.
	 */
	public static final ScreenLayoutItem[] ITEMS = {
		new ScreenLayoutItem(0, 1, 1, null),
		new ScreenLayoutItem(1, 2, 1, null),
		new ScreenLayoutItem(2, 1, 2, null),
		new ScreenLayoutItem(3, 2, 2, null),
		new ScreenLayoutItem(4, 3, 3, null),
	};

	/**
	 * Their ids, 301 and 302, do not collide with those of ITEMS.
	 */
	public static final ScreenLayoutItem[] MULTIFILTER_ITEMS = {
		new ScreenLayoutItem(301, 2, 1, new int[]{0, 221}),
		new ScreenLayoutItem(302, 2, 2, new int[]{0, 221, 351, 407}),
	};
}
