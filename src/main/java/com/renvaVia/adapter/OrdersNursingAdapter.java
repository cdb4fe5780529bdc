/*
 * Binds a list of order JSON objects to ListView rows, each showing an image, the service name,
 * order id, amount, the first sub-order's server name and a contact phone. getView reuses a
 * recycled row through a ViewHolder kept in the view tag, then rebinds every field from the object
 * at that position, so text from an earlier order does not stay on a reused row. The list is kept
 * by reference, so getCount and getItem follow whatever the caller's list holds. Tapping the pay
 * view opens the dialer with that row's phone number.
 */
package com.renvaVia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.image.LoadImageB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersNursingAdapter extends BaseAdapter {
	private List<JSONObject> list;
	private Activity context;
	private ListView listView;
	private LayoutInflater inflater;
	private boolean hasCent = true;
	private int opItem = 0;

	public OrdersNursingAdapter(Activity context, List<JSONObject> list,
			ListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
		// 使用inflater将xml布局文件实例化成view类型
		inflater = LayoutInflater.from(context);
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
		// The row index serves as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	class ViewHolder {
		ImageView order_img;
		TextView order_title;
		TextView orders_cancel;
		TextView order_number;
		TextView order_money;
		TextView order_people;
		TextView order_phone;
		TextView orders_pay;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The layout is inflated and its views looked up only when no recycled row is offered;
		// otherwise the holder stored on the row is reused, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.orders_nursing_adapter,
					null);
			holder = new ViewHolder();
			holder.order_img = (ImageView) convertView
					.findViewById(R.id.order_img);
			holder.order_title = (TextView) convertView
					.findViewById(R.id.order_title);
			holder.order_people = (TextView) convertView
					.findViewById(R.id.order_people);
			holder.order_number = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.order_money = (TextView) convertView
					.findViewById(R.id.order_money);
			holder.orders_cancel = (TextView) convertView
					.findViewById(R.id.orders_cancel);
			holder.order_phone = (TextView) convertView
					.findViewById(R.id.order_phone);
			holder.orders_pay = (TextView) convertView
					.findViewById(R.id.orders_pay);

			// 为view设置标签
			convertView.setTag(holder);
		} else {
			// 取出holder
			holder = (ViewHolder) convertView.getTag();
		}
		LoadImageB.getInstance().setImageForView(context,
				list.get(position).optString("smallimg"), holder.order_img,
				R.drawable.icon_moren);
		// optString returns an empty string for a missing key, so absent fields show blank text
		// instead of throwing.
		holder.order_title.setText(list.get(position).optString("fwnrname"));
		holder.order_number.setText(list.get(position).optString("id"));
		holder.order_money.setText(list.get(position).optString("personalMoney"));

		JSONObject jsonObject = null;
		try {
			// orderList holds a JSON array as text; a missing key, unparseable text or an empty
			// array (at get(0)) all throw and are caught, leaving jsonObject null.
			String products = list.get(position).getString("orderList");
			JSONArray jsonArray = new JSONArray(products);
			jsonObject = new JSONObject(jsonArray.get(0).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no server name, order_people is left empty, so a recycled row shows no earlier
		// order's name.
		holder.order_people.setText("");
		if (jsonObject != null) {
			holder.order_people.setText(jsonObject.optString("servername"));
		}
		holder.order_phone.setText(list.get(position).optString("lxrlxdh"));
		// The number is read back from the view, so it equals lxrlxdh or an empty string; being
		// final, it is captured by this row's new listener, which replaces any listener set on the
		// recycled row before.
		final String phone = holder.order_phone.getText().toString();
		holder.orders_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in and does not place
				// the call; an empty phone gives just "tel:".
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phone));
				// 开启系统拨号器
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

}
