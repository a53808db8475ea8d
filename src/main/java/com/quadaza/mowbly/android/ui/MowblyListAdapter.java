/*
 * Backs a ListView with a flat list of rows, each either a section header or a JSON item. Callers
 * fill the rows, and the data, alphabets and sections kept beside them, through the setters; the
 * adapter only reads rows. Item text comes from column names held by the attached list fragment,
 * so setClfrag must be called before items are drawn or filtered.
 */
package com.quadaza.mowbly.android.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a native list page: letter sections and items, an item showing the list's title and
 * subtitle columns.
 */
public class MowblyListAdapter extends BaseAdapter implements Filterable {

	public static final String EMPTY = "";

	private JsonArray data = new JsonArray();
	private List<Row> rows = new ArrayList<Row>();
	private List<Object[]> alphabets = new ArrayList<Object[]>();
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	private MowblyListFragment clfrag;

	/**
	 * Marker type for rows. getView and getItemViewType tell rows apart only by checking for
	 * Section, so any Row that is not a Section is treated as an Item and cast to one.
	 */
	public abstract static class Row {
	}

	public static final class Section extends Row {
		public final String text;

		public Section(String text) {
			this.text = text;
		}
	}

	public static final class Item extends Row {
		public final JsonObject item;

		public Item(JsonObject item) {
			this.item = item;
		}
	}

	public JsonArray getData() {
		return data;
	}

	public void setData(JsonArray data) {
		this.data = data;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public List<Object[]> getAlphabets() {
		return alphabets;
	}

	public void setAlphabets(List<Object[]> alphabets) {
		this.alphabets = alphabets;
	}

	public HashMap<String, Integer> getSections() {
		return sections;
	}

	public void setSections(HashMap<String, Integer> sections) {
		this.sections = sections;
	}

	public void setClfrag(MowblyListFragment clfrag) {
		this.clfrag = clfrag;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Row getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two view types, matching getItemViewType: 1 for section headers and 0 for items. ListView
	 * requires each type value to stay below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof Section ? 1 : 0;
	}

	/**
	 * Each call builds new views and does not use convertView. A header is a light-grey TextView.
	 * An item is a vertical layout with a title line in the fragment's typeface above a subtitle
	 * line.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = rows.get(position);
		if (row instanceof Section) {
			TextView header = new TextView(parent.getContext());
			header.setText(((Section) row).text);
			header.setBackgroundColor(Color.LTGRAY);
			return header;
		}
		JsonObject item = ((Item) row).item;
		LinearLayout layout = new LinearLayout(parent.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(parent.getContext());
		title.setText(join(item, clfrag.getTitles()));
		title.setTypeface(clfrag.getTypeface());
		layout.addView(title);
		TextView subtitle = new TextView(parent.getContext());
		subtitle.setText(join(item, clfrag.getSubtitles()));
		layout.addView(subtitle);
		return layout;
	}

	/**
	 * Joins the values of the given columns with single spaces, skipping missing and JSON-null
	 * ones. For example, columns {"first","last"} over {"first":"Ann","last":null} give "Ann". A
	 * null column array gives "". An object value, or an array that does not hold exactly one
	 * element, makes getAsString throw.
	 */
	private static String join(JsonObject item, String[] columns) {
		StringBuilder text = new StringBuilder();
		if (columns != null) {
			for (String column : columns) {
				JsonElement value = item.get(column);
				if (value != null && !value.isJsonNull()) {
					// A space goes in only once some text exists, so the result never starts with
					// a space.
					text.append(text.length() > 0 ? " " : EMPTY).append(value.getAsString());
				}
			}
		}
		return text.toString();
	}

	/**
	 * Filtering is handed to the fragment's filter. This adapter's rows change only through
	 * setRows.
	 */
	@Override
	public Filter getFilter() {
		return clfrag.getListFilter();
	}
}
