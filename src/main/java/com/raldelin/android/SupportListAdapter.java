/*
 * ArrayAdapter base that keeps the context, a layout inflater from its system service, the row
 * resource id and the backing list for subclasses, which must build every row in getView.
 */
package com.raldelin.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

public abstract class SupportListAdapter<T> extends ArrayAdapter<T> {

	protected Context context;
	protected LayoutInflater layoutInflater;
	protected int resourceId;
	protected List<T> objects;
	
	public SupportListAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = textViewResourceId;
		this.objects = objects;
	}
	
	public SupportListAdapter(Context context, int textViewResourceId, T[] objects) {
		// Arrays.asList gives a fixed-size list backed by the array, so adding or removing items
		// through the adapter fails.
		this(context, textViewResourceId, Arrays.asList(objects));
	}
	
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
