/*
 * Shows one comment per row in more_product_discuss views: an avatar loaded through LoadImageB
 * from "headIcon", the author from "name" and the text from "appraiseContent". Each bind first
 * resets all three views to the default_s placeholder and empty text, then fills them in from the
 * row's object.
 */
package com.renvaVia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.image.LoadImageB;
import com.renvaVia.view.XCRoundImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreDiscussAdapter extends BaseAdapter {
	private Context context;
	private List<JSONObject> list;
	private ListView listView;

	private LayoutInflater inflater;

	public MoreDiscussAdapter(Context context, List<JSONObject> list,
			ListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent; the ViewHolder is kept in the tag so a reused view skips
			// the findViewById lookups.
			convertView = inflater.inflate(R.layout.more_product_discuss, null);
			holder = new ViewHolder();
			holder.head_img = (XCRoundImageView) convertView
					.findViewById(R.id.head_img);
			holder.discuss_name = (TextView) convertView
					.findViewById(R.id.discuss_name);
			holder.appraiseContent = (TextView) convertView
					.findViewById(R.id.appraiseContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The reset comes before any JSON read because views are reused, so a row with a missing
		// key never shows the previous row's avatar or text.
		holder.head_img.setImageResource(R.drawable.default_s);
		holder.discuss_name.setText("");
		holder.appraiseContent.setText("");
		try {
			// Any of the three getString calls throws when its key is missing; later fields of
			// that row then stay empty, and the avatar the placeholder.
			String path = list.get(position).getString("headIcon");
			// Receives the same default_s resource that the reset above set.
			LoadImageB.getInstance().setImageForView(context, path,
					holder.head_img, R.drawable.default_s);
			String name = list.get(position).getString("name");
			holder.discuss_name.setText(name);
			String appraiseContent = list.get(position).getString(
					"appraiseContent");
			holder.appraiseContent.setText(appraiseContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		XCRoundImageView head_img;
		TextView discuss_name, appraiseContent;
	}
}
