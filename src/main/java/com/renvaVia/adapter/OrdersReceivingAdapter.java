/*
 * Binds order JSON objects to ListView rows showing an image, the service name, order id, amount
 * and a reservation date taken from the first entry of the order's orderList. As in the nursing
 * list, rows are recycled through a ViewHolder stored in the view tag, and every field is rebound
 * on each call. The cancel view of each row starts CancelActivity for that order. The owning
 * OrdersReceivingActivity is the context used both to inflate rows and to start the cancel screen.
 */
package com.renvaVia.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.controller.CancelActivity;
import com.renvaVia.controller.order.OrdersReceivingActivity;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.image.LoadImageB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersReceivingAdapter extends BaseAdapter {
	private List<JSONObject> list;
	private OrdersReceivingActivity context;
	private ListView listView;
	private LayoutInflater inflater;
	private boolean hasCent = true;
	private int opItem = 0;

	public OrdersReceivingAdapter(OrdersReceivingActivity context, List<JSONObject> list,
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
		// The row index serves as the id, so ids change when the list is reordered or shortened.
		return position;
	}

	class ViewHolder {
		ImageView order_img;
		TextView order_title;
		TextView orders_cancel;
		TextView order_number;
		TextView order_money;
		TextView order_date;
		TextView orders_pay;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.orders_receiving_adapter,
					null);
			holder = new ViewHolder();
			holder.order_img = (ImageView) convertView
					.findViewById(R.id.order_img);
			holder.order_title = (TextView) convertView
					.findViewById(R.id.order_title);
			holder.order_date = (TextView) convertView
					.findViewById(R.id.order_date);
			holder.order_number = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.order_money = (TextView) convertView
					.findViewById(R.id.order_money);
			holder.orders_cancel = (TextView) convertView
					.findViewById(R.id.orders_cancel);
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
		holder.order_title.setText(list.get(position).optString("fwnrname"));
		holder.order_number.setText(list.get(position).optString("id"));
		holder.order_money.setText(list.get(position).optString("personalMoney"));

		
		// Only JSONException is caught, so a missing or malformed "orderList" leaves both values
		// null and the date empty.
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		// Cleared first so a recycled row shows no date when this order has none.
		holder.order_date.setText("");
		try {
			jsonArray = new JSONArray(list.get(position).getString("orderList"));
			// The length check keeps get(0) from running on an empty array, in which case
			// jsonObject stays null.
			if(jsonArray.length()>0){
				// If the first element is not a JSON object the constructor throws, so jsonArray
				// is set while jsonObject stays null.
				jsonObject = new JSONObject(jsonArray.get(0).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// jsonObject becomes non-null only after the length check has passed, so it alone decides
		// whether a date is shown.
		if(jsonArray != null && jsonArray.length()>0 && jsonObject != null){
			// yytime must pass TextUntil.isValidate and have at least 10 characters, so
			// subSequence(0, 10) stays in range; a 19-character yytime shows its first 10
			// characters, two spaces, then yysjd.
			if (TextUntil.isValidate(jsonObject.optString("yytime")) && jsonObject.optString("yytime").length()>=10) {
				holder.order_date.setText(jsonObject.optString("yytime").subSequence(0, 10)+"  "+jsonObject.optString("yysjd"));
			}
		}

		// position is final so the listener opens CancelActivity with this row's "id" under the extra
		// "orderNo".
		holder.orders_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, CancelActivity.class);
				// The id is read when the click happens, so if the list has changed since binding,
				// the item now at that position is used.
				i.putExtra("orderNo", list.get(position).optString("id"));
				context.startActivity(i);
				
			}
		});
		return convertView;
	}

}
