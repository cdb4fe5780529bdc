/*
 * Binds a list of JSON objects to discuss_list rows, one object per row. Every row shows the same
 * fwnrname passed to the constructor. The label comes from the row's "memo" field: an empty memo
 * shows "去评价" and, when tapped, opens DiscussActivity with the row's JSON as a string plus the
 * fwnrname and all values; any other memo shows "已评". Views are recycled through a ViewHolder kept
 * in the view's tag.
 */
package com.renvaVia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.controller.DiscussActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDiscussAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Rows are read by index both at bind time and again on click, so the list must keep its order
	 * while the rows are on screen.
	 */
	private List<JSONObject> list;
	private ListView listView_discuss;
	private String fwnrname;
	private LayoutInflater inflater;
	private String all;

	public ListDiscussAdapter(Context context, List<JSONObject> list,
			ListView listView_discuss, String fwnrname, String all) {
		this.context = context;
		this.list = list;
		this.fwnrname = fwnrname;
		this.all = all;
		this.listView_discuss = listView_discuss;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new view gets a ViewHolder with its lookups cached; a reused view gets it back from
		// the tag, so every returned view carries one.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.discuss_list, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tx_discuss = (TextView) convertView
					.findViewById(R.id.tx_discuss);
			holder.rl_discuss = (RelativeLayout) convertView
					.findViewById(R.id.rl_discuss);
			holder.line = convertView.findViewById(R.id.line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches are needed because a view that was last may be reused for another row;
		// with 5 rows, only position 4 hides the divider.
		if(position == list.size() - 1){
			holder.line.setVisibility(View.GONE);
		}else{
			holder.line.setVisibility(View.VISIBLE);
		}

		try {
			JSONObject json = list.get(position);
			holder.name.setText(fwnrname);
			// getString throws JSONException when "memo" is missing; the catch below then leaves
			// the label and listener as the view last had them.
			String str = json.getString("memo");
			if (str.equals("")) {
				holder.tx_discuss.setText("去评价");
				// Only rows with an empty memo get a listener; a rated row has its listener
				// cleared, so a recycled view does not keep one.
				holder.rl_discuss.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the list again at click time with the captured position, so the
						// extra holds whatever object is at that index then.
						JSONObject json = list.get(position);
						Intent intent = new Intent(context,
								DiscussActivity.class);
						intent.putExtra("json", json.toString());
						intent.putExtra("type", fwnrname);
						intent.putExtra("all", all);
						context.startActivity(intent);
					}
				});
			} else {
				holder.tx_discuss.setText("已评");
				holder.rl_discuss.setOnClickListener(null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView name, tx_discuss;
		RelativeLayout rl_discuss;
		View line;
	}
}
