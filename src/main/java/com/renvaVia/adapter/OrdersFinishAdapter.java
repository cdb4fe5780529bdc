/*
 * Binds finished orders to orders_finish_adapter rows. Each row gets the image, title, number and
 * money from the order object, a completion date from the first entry of its "orderList" string,
 * and a share button that opens WindowActivity. The second button depends on status: "3" makes it
 * open ListDiscussActivity with the order list, the service name and "notall", while "4" shows
 * "已评" with no click action.
 */
package com.renvaVia.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.controller.ListDiscussActivity;
import com.renvaVia.controller.WindowActivity;
import com.renvaVia.controller.order.OrdersFinishActivity;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.image.LoadImageB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFinishAdapter extends BaseAdapter {
    private boolean hasCent = true;
    /**
     * Typed as OrdersFinishActivity, so only that activity can build this adapter; it serves as
     * the Context for images and for starting activities.
     */
    private OrdersFinishActivity context;
    private List<JSONObject> list;
    private ListView listView;
    private LayoutInflater inflater;

    public OrdersFinishAdapter(OrdersFinishActivity context,
                               List<JSONObject> list, ListView listView) {
        this.context = context;
        this.list = list;
        this.listView = listView;
        // Inflation uses the activity's LayoutInflater; rows are recycled through a ViewHolder in
        // the view's tag.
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

    private int opItem = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.orders_finish_adapter,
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

            holder.text_date = (TextView) convertView
                    .findViewById(R.id.text_date);

            holder.orders_cancel = (TextView) convertView
                    .findViewById(R.id.orders_cancel);
            holder.orders_pay = (TextView) convertView
                    .findViewById(R.id.orders_pay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 图片
        LoadImageB.getInstance().setImageForView(context,
                list.get(position).optString("smallimg"), holder.order_img,
                R.drawable.icon_moren);

        // 服务名称
        holder.order_title.setText(list.get(position).optString("fwnrname"));

        // 订单编号
        holder.order_number.setText(list.get(position).optString("id"));

        // 价格
        holder.order_money.setText(list.get(position).optString("personalMoney"));

        // These labels are the same for every row but are set on each bind.
        holder.orders_cancel.setText("去分享");

        holder.text_date.setText("服务完成时间：");

        // Cleared first so a reused row shows no stale date when no completion time is found.
        holder.order_date.setText("");

        // 取订单列表第一项
        JSONArray jsonArray = null;

        JSONObject jsonObject = null;

        try {
            jsonArray = new JSONArray(list.get(position).getString("orderList"));

            // An empty orderList leaves jsonObject null; the null check below keeps it from being
            // read.
            if (jsonArray.length() > 0) {
                jsonObject = new JSONObject(jsonArray.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If orderList failed to parse or is empty, jsonObject is null and the date stays empty.
        if (jsonObject != null)
            if (TextUntil.isValidate(jsonObject.optString("endtime"))) {

                // The completion date is the first 10 characters of endtime; a shorter value
                // leaves the date empty.
                if (jsonObject.optString("endtime").length() >= 10) {
                    // 完成时间
                    holder.order_date.setText(jsonObject.optString("endtime").subSequence(0, 10));
                }

            }

        // The share listener is attached on every row, whatever the status.
        holder.orders_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, WindowActivity.class);
                context.startActivity(i);
            }
        });

        // status == 3 去评价
        if (list.get(position).optString("status").equals("3")) {

            // For status 3 the second button is styled with bg_fukuanxuankuang and #B85C00 text.
            holder.orders_pay.setBackgroundResource(R.drawable.bg_fukuanxuankuang);
            holder.orders_pay.setTextColor(Color.parseColor("#B85C00"));
            holder.orders_pay.setText("去评价");

            // 点击去评价
            holder.orders_pay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The order list and service name are read from the list at click time, using
                    // the position captured at bind time.
                    Intent i = new Intent(context, ListDiscussActivity.class);
                    i.putExtra("list",
                            list.get(position).optString("orderList"));
                    i.putExtra("fwnrname",
                            list.get(position).optString("fwnrname"));
                    i.putExtra("all", "notall");
                    context.startActivity(i);
                }
            });
        } else if (list.get(position).optString("status").equals("4")) {

            // status==4 已评
            holder.orders_pay.setBackgroundResource(R.drawable.bg_quxiaoxuangkuang);
            holder.orders_pay.setTextColor(Color.parseColor("#345a72"));
            holder.orders_pay.setText("已评");
            // Clearing the listener stops a reused row that last had status 3 from keeping its
            // rating action.
            holder.orders_pay.setOnClickListener(null);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView order_img;
        TextView order_title, order_date, order_number, order_money,
                orders_cancel, orders_pay, text_date;
    }
}
