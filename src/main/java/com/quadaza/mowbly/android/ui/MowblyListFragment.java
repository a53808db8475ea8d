/*
 * Shows the rows of a SQLite query as a list grouped under first-letter section headers, with a
 * side letter index and a search box, above a page view built by the superclass.
 * doRefreshDatasource runs dbQuery against dbPath, turns each row into a JsonObject and hands the
 * array to the adapter. resetAdapter then builds the sections from the first character of the
 * titles[0] field, and updateIndex rebuilds the side bar from them. Touches and scrolls on the
 * side bar write shared static coordinates, which displayListItem maps to a section before
 * scrolling the list there. rootView and adapter are cached in the activity per page name, and
 * dbPath, dbQuery and titles must be set before a refresh.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.DatabaseFeature;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("ClickableViewAccessibility")
public class MowblyListFragment extends EnterprisePageFragment {

	protected static final Logger logger = Logger.getLogger();
	protected static final String TAG = "MowblyList";

	private MowblyListAdapter adapter;
	private String dbPath = null;
	private String dbQuery = null;
	private String[] titles = null;
	private String[] subtitles = null;
	private String leftImage = null;
	private String rightImage = null;
	private boolean rightAction = false;
	private Typeface typeface = null;
	private View rootView;
	/**
	 * Static, so shared by every instance: the touch listener writes them, and
	 * SideIndexGestureListener shifts them by scroll distances.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	/**
	 * Number of sections, not of letters drawn; displayListItem divides the bar height by it.
	 */
	private int indexListSize;
	private int sideIndexHeight;
	private boolean showIndex = true;

	public MowblyListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * If a filter is active (prev non-null), preventReset makes the watcher skip its own
	 * resetAdapter when the text is emptied, because the delayed refresh rebuilds the sections
	 * anyway. The delayed call always passes true.
	 */
	public void refreshDatasource(final boolean refreshList) {
		EditText search = (EditText) rootView.findViewById(R.id.searchEditText);
		MowblyTextWatcher watcher = (MowblyTextWatcher) search.getTag();
		if (watcher.prev != null) {
			watcher.preventReset = true;
		}
		search.setText(MowblyListAdapter.EMPTY);
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doRefreshDatasource(true);
			}
		}, 130);
	}

	/**
	 * Runs the query on the calling thread. On SQLException the adapter keeps its previous data,
	 * but sections and index are still rebuilt from it.
	 */
	public void doRefreshDatasource(boolean refreshList) {
		JsonArray array = null;
		Cursor cursor = null;
		DatabaseFeature.DatabaseHelper helper = new DatabaseFeature.DatabaseHelper(getActivity(), dbPath, 1);
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			// No bind arguments are passed, so dbQuery must contain no ? placeholders.
			cursor = db.rawQuery(dbQuery, new String[] {});
			// The JSON is built here, before the finally block closes the cursor, because a closed
			// cursor can no longer be read.
			array = getCursorAsJson(cursor);
		} catch (SQLException e) {
			logger.error(TAG, "Error loading MowblyList - " + e.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			helper.close();
		}
		if (array != null) {
			adapter.setData(array);
		}
		adapter.setClfrag(this);
		resetAdapter(refreshList);
		updateIndex();
	}

	/**
	 * Single pass that assumes rows are already ordered by title, so equal first characters are
	 * adjacent. Each item needs a non-empty titles[0] value. Example: Apple, Avocado, 3M, Banana
	 * gives rows [A, item, item, #, item, B, item], alphabets [A,0,2], [#,3,4], [B,5,6] and
	 * sections A→0, #→3, B→5. Each start is the row index of that section's header.
	 */
	public void resetAdapter(boolean refreshList) {
		final String field = titles[0];
		JsonArray map = adapter.getData();
		final int mapSize = map.size();
		List<Object[]> alphabets = new ArrayList<Object[]>();
		HashMap<String, Integer> sections = new HashMap<String, Integer>();
		// Only a single-digit first character is tested, so every title starting with a digit
		// falls under "#".
		Pattern numericPattern = Pattern.compile("[0-9]");
		String prevLetter = null;
		int start = 0;
		int end = 0;
		List<MowblyListAdapter.Row> rows = new ArrayList<MowblyListAdapter.Row>();
		for (int i = 0; i < mapSize; i++) {
			JsonObject item = map.get(i).getAsJsonObject();
			String titleField = item.get(field).getAsString();
			String ch = titleField.substring(0, 1);
			if (numericPattern.matcher(ch).matches()) {
				ch = "#";
			}
			if (prevLetter != null && !ch.equals(prevLetter)) {
				end = rows.size() - 1;
				alphabets.add(new Object[] { prevLetter.toUpperCase(Locale.UK), start, end });
				start = end + 1;
			}
			if (!ch.equals(prevLetter)) {
				rows.add(new MowblyListAdapter.Section(ch));
				// Keyed by the upper-case letter that the index shows and looks up.
				sections.put(ch.toUpperCase(Locale.UK), start);
			}
			rows.add(new MowblyListAdapter.Item(item));
			prevLetter = ch;
		}
		if (prevLetter != null) {
			alphabets.add(new Object[] { prevLetter.toUpperCase(Locale.UK), start, rows.size() - 1 });
		}
		adapter.setRows(rows);
		adapter.setAlphabets(alphabets);
		adapter.setSections(sections);
		// With false the adapter's lists change without a notify, so the caller must notify before
		// the list next draws.
		if (refreshList) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one JsonObject per row, keyed by column name. An empty result gives an empty array,
	 * since moveToFirst returns false.
	 */
	private JsonArray getCursorAsJson(Cursor cursor) {
		String[] cols = cursor.getColumnNames();
		GsonUtils u = Mowbly.getGsonUtils();
		JsonArray arr = new JsonArray();
		for (boolean moveTo = cursor.moveToFirst(); moveTo; moveTo = cursor.moveToNext()) {
			JsonObject obj = new JsonObject();
			int count = cursor.getColumnCount();
			for (int i = 0; i < count; i++) {
				obj.add(cols[i], u.getJsonElement(getValueByType(cursor, i)));
			}
			arr.add(obj);
		}
		return arr;
	}

	/**
	 * Reads the storage type of the current cell from the cursor window. Integers become Long,
	 * reals Double, text String, blobs byte[], and SQL NULL becomes null. The cast requires a
	 * SQLiteCursor, as rawQuery returns.
	 */
	private Object getValueByType(Cursor cursor, int col) {
		CursorWindow r = ((SQLiteCursor) cursor).getWindow();
		int pos = cursor.getPosition();
		if (r.isNull(pos, col)) {
			return null;
		}
		if (r.isLong(pos, col)) {
			return cursor.getLong(col);
		}
		if (r.isFloat(pos, col)) {
			return cursor.getDouble(col);
		}
		if (r.isString(pos, col)) {
			return cursor.getString(col);
		}
		if (r.isBlob(pos, col)) {
			return cursor.getBlob(col);
		}
		return cursor.getString(col);
	}

	/**
	 * A cached rootView is detached from its old parent, because a view can have only one parent,
	 * and its listweb container gets a fresh page view. Otherwise the layout is inflated, wired up
	 * and cached under the page name.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EnterprisePageActivity activity = (EnterprisePageActivity) getActivity();
		String name = page.getName();
		rootView = activity.getMowblyListViewFromCache(name);
		adapter = activity.getMowblyListAdapterFromCache(name);
		if (adapter == null) {
			adapter = new MowblyListAdapter();
			adapter.setClfrag(this);
			activity.putMowblyListAdapterInCache(name, adapter);
		} else {
			adapter.getRows().size();
			adapter.getData().size();
		}
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			LinearLayout listWeb = (LinearLayout) rootView.findViewById(R.id.listweb);
			listWeb.removeAllViews();
			PageView webView = (PageView) super.onCreateView(inflater, container, savedInstanceState);
			listWeb.addView(webView);
		} else {
			rootView = inflater.inflate(R.layout.list_alphabet, container, false);
			final PageActivity pageActivity = (PageActivity) getActivity();
			// The detector is handed to the activity only on this inflation path. It is what feeds
			// scroll events to SideIndexGestureListener.
			pageActivity.setGestureDetector(new GestureDetector(getActivity(), new SideIndexGestureListener()));
			final ListView clist = (ListView) rootView.findViewById(R.id.clist);
			clist.setAdapter(adapter);
			final EditText search = (EditText) rootView.findViewById(R.id.searchEditText);
			search.setVisibility(View.GONE);
			search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						hideSoftKeyboard();
					}
				}
			});
			MowblyTextWatcher watcher = new MowblyTextWatcher();
			search.addTextChangedListener(watcher);
			// The watcher is stored as the tag so refreshDatasource can reach its prev and
			// preventReset fields.
			search.setTag(watcher);
			LinearLayout listWeb = (LinearLayout) rootView.findViewById(R.id.listweb);
			PageView webView = (PageView) super.onCreateView(inflater, container, savedInstanceState);

			listWeb.addView(webView);
			// Before layout the bar height is 0, so updateIndex draws every section letter.
			// Example: 0/20 gives a maximum of 0, the count halves down to 0, and delta falls back
			// to 1.
			updateIndex();
			activity.putMowblyListViewInCache(name, rootView);
		}
		LinearLayout sideIndexLayout = (LinearLayout) rootView.findViewById(R.id.sideIndex);
		// Applied on every call, so a setShowIndex change takes effect when the view is next
		// created.
		if (showIndex == false) {
			sideIndexLayout.setVisibility(View.GONE);
		} else {
			sideIndexLayout.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	/**
	 * With no sections it returns after clearing the bar, leaving any earlier touch listener in
	 * place.
	 */
	public void updateIndex() {
		LinearLayout sideIndexLayout = (LinearLayout) rootView.findViewById(R.id.sideIndex);
		sideIndexLayout.removeAllViews();
		List<Object[]> alphabets = adapter.getAlphabets();
		indexListSize = alphabets.size();
		if (indexListSize < 1) {
			return;
		}
		// Halve the number of index letters until they fit into the side bar height
		int indexMaxSize = (int) Math.floor(sideIndexLayout.getHeight() / 20);
		int tmpIndexListSize = indexListSize;
		while (tmpIndexListSize > indexMaxSize) {
			tmpIndexListSize = tmpIndexListSize / 2;
		}
		double delta;
		if (tmpIndexListSize > 0) {
			delta = indexListSize / tmpIndexListSize;
		} else {
			delta = 1;
		}
		for (double i = 1; i <= indexListSize; i = i + delta) {
			Object[] tmpIndexItem = alphabets.get((int) i - 1);
			String tmpLetter = tmpIndexItem[0].toString();
			TextView tmpSideIndexItem = new TextView(getActivity());
			tmpSideIndexItem.setText(tmpLetter);
			tmpSideIndexItem.setGravity(Gravity.CENTER);
			tmpSideIndexItem.setTextSize(10);
			tmpSideIndexItem.setTypeface(typeface);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			tmpSideIndexItem.setLayoutParams(params);
			tmpSideIndexItem.setTextColor(Color.rgb(43, 90, 84));
			sideIndexLayout.addView(tmpSideIndexItem);
		}
		sideIndexHeight = sideIndexLayout.getHeight();
		// Returns false, so the listener does not consume the event.
		sideIndexLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sideIndexX = event.getX();
				sideIndexY = event.getY();
				displayListItem();
				return false;
			}
		});
	}

	/**
	 * The bar height is split evenly over all sections, not over the letters drawn. Example:
	 * height 300 with 26 sections gives about 11.54 px each; y = 120 maps to position 10, whose
	 * header row is looked up in sections and selected. Positions past the last section are
	 * ignored.
	 */
	public void displayListItem() {
		LinearLayout sideIndexLayout = (LinearLayout) rootView.findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndexLayout.getHeight();
		double itemHeight = sideIndexHeight / (double) indexListSize;
		int listPosition = (int) (sideIndexY / itemHeight);
		List<Object[]> alphabets = adapter.getAlphabets();
		HashMap<String, Integer> sections = adapter.getSections();
		if (listPosition < alphabets.size()) {
			Object[] tmpIndexItem = alphabets.get(listPosition);
			// The key matches because resetAdapter upper-cases the letter the same way for both
			// alphabets and sections.
			int list_item = sections.get((String) tmpIndexItem[0]);
			ListView list = (ListView) rootView.findViewById(R.id.clist);
			list.setSelection(list_item);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public Filter getListFilter() {
		Filter filter = new MowblyListFilter();
		return filter;
	}

	@SuppressLint("DefaultLocale")
	public class MowblyListFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.count == 0) {
				adapter.setRows(new ArrayList<MowblyListAdapter.Row>());
				adapter.notifyDataSetChanged();
			} else {
				List<MowblyListAdapter.Row> rows = (List<MowblyListAdapter.Row>) results.values;
				adapter.setRows(rows);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<MowblyListAdapter.Row> list = new ArrayList<MowblyListAdapter.Row>();
			// Matching is against each row's whole JSON text, lower-cased, so column names also
			// match. Example: "app" matches {"name":"Apple"}, and also any row with a column named
			// "appId".
			CharSequence search = constraint.toString().toLowerCase();
			JsonArray arr = adapter.getData();
			for (int i = 0; i < arr.size(); i++) {
				JsonElement element = arr.get(i);
				String value = element.toString();
				if (value.toLowerCase().contains(search.toString())) {
					list.add(new MowblyListAdapter.Item(element.getAsJsonObject()));
				}
			}
			results.count = list.size();
			results.values = list;
			return results;
		}

	}

	/**
	 * prev holds the last query that started filtering, or null when no filter is active.
	 * preventReset is a one-shot skip set by refreshDatasource.
	 */
	public class MowblyTextWatcher implements TextWatcher {

		protected String prev;
		protected boolean preventReset;

		public MowblyTextWatcher() {
			prev = null;
			preventReset = false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString();
			// Example: typing "a" and "ap" does nothing, "app" filters, and deleting back to "ap"
			// restores the sections once. Later deletions do nothing because prev is null.
			if (query.length() >= 3) {
				prev = query;
				adapter.getFilter().filter(query);
			} else {
				if (prev != null) {
					prev = null;
					if (preventReset) {
						preventReset = false;
					} else {
						resetAdapter(true);
					}
				}
			}
		}
	}

	/**
	 * Opening hides the index and shows the keyboard. Closing brings the index back only when
	 * showIndex is set, and rebuilds the sections only if the search text was non-empty.
	 */
	public void toggleSearch() {
		int visibility = rootView.findViewById(R.id.searchEditText).getVisibility();
		EditText search = (EditText) rootView.findViewById(R.id.searchEditText);
		View sideIndex = rootView.findViewById(R.id.sideIndex);
		if (visibility == View.GONE) {
			search.setText(MowblyListAdapter.EMPTY);
			sideIndex.setVisibility(View.GONE);
			search.setVisibility(View.VISIBLE);
			search.requestFocus(View.FOCUS_DOWN);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
		} else {
			hideSoftKeyboard();
			search.setVisibility(View.GONE);
			if (showIndex == true) {
				sideIndex.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(search.getText())) {
				resetAdapter(true);
				search.setText(MowblyListAdapter.EMPTY);
			}
		}
	}

	public void hideSoftKeyboard() {
		// activity is the superclass field; this skips the work while it is absent or finishing.
		if (activity != null && !activity.isFinishing()) {
			EditText search = (EditText) rootView.findViewById(R.id.searchEditText);
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
		}
	}

	/**
	 * Subtracting scroll distances moves the stored point with the finger from the last side-bar
	 * touch. A list jump happens only while both coordinates stay non-negative.
	 */
	public class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;
			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	public String getDbQuery() {
		return dbQuery;
	}

	public void setDbQuery(String dbQuery) {
		this.dbQuery = dbQuery;
	}

	public String[] getTitles() {
		return titles;
	}

	/**
	 * titles[0] names the JSON column whose first character sets the sections; resetAdapter reads
	 * it on every rebuild.
	 */
	public void setTitles(String[] titles) {
		this.titles = titles;
	}

	public String[] getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(String[] subtitles) {
		this.subtitles = subtitles;
	}

	public String getLeftImage() {
		return leftImage;
	}

	public void setLeftImage(String leftImage) {
		this.leftImage = leftImage;
	}

	public String getRightImage() {
		return rightImage;
	}

	public void setRightImage(String rightImage) {
		this.rightImage = rightImage;
	}

	public boolean isRightAction() {
		return rightAction;
	}

	public void setRightAction(boolean rightAction) {
		this.rightAction = rightAction;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Applied to index letters when updateIndex next rebuilds the bar.
	 */
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public boolean isShowIndex() {
		return showIndex;
	}

	/**
	 * Read only by onCreateView and toggleSearch, so it does not hide a bar already shown until
	 * one of them runs.
	 */
	public void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}

}
