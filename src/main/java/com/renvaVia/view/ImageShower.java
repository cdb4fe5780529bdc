package com.renvaVia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.image.LoadImageB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 带标题的图片网格（只显示）
 */
public class ImageShower extends LinearLayout {
	private TextView mImagesEditorName;
	private GridView mImagesEditorGridview;
	private List<String> urls = new ArrayList<String>();

	public ImageShower(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.image_shower, this);
		mImagesEditorName = (TextView) findViewById(R.id.mImagesEditorName);
		mImagesEditorGridview = (GridView) findViewById(R.id.mImagesEditorGridview);
	}

	public void init(Context context, String images) {
		try {
			JSONArray array = new JSONArray(images);
			for (int i = 0; i < array.length(); i++) {
				urls.add(array.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mImagesEditorGridview.setAdapter(new ImagesAdapter(context));
	}

	public void setName(String name, int no) {
		mImagesEditorName.setText(name);
	}

	class ImagesAdapter extends BaseAdapter {
		private Context context;
		private int size;

		ImagesAdapter(Context context) {
			this.context = context;
			this.size = (int) (96 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			LoadImageB.getInstance().setImageForView(context, urls.get(position),
					imageView, R.drawable.default_s);
			return imageView;
		}
	}
}
