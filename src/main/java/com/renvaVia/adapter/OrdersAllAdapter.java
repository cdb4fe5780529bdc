/*
 * Binds orders of any status to orders_all_adapter rows, choosing the labels, visible sections and
 * buttons from each order's "status" string. Image, title, number and money are set first.
 * Separate blocks for statuses 0 or 1, 2, 3, 4 and 9 then each parse the "orderList" JSON string
 * and read the date or server name from its first entry. Statuses 0 and 1 open CancelActivity, 2
 * dials the contact phone, 3 opens ListDiscussActivity, 3 and 4 add a share button that opens
 * WindowActivity, and 9 shows "已撤销" with no click action.
 */
package com.renvaVia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.controller.CancelActivity;
import com.renvaVia.controller.ListDiscussActivity;
import com.renvaVia.controller.WindowActivity;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.image.LoadImageB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersAllAdapter extends BaseAdapter {
    private boolean hasCent = true;
    /**
     * An Activity, used both as the Context for image loading and to start each target activity.
     */
    private Activity context;
    private List<JSONObject> list;
    private ListView listView;
    private LayoutInflater inflater;

    public OrdersAllAdapter(Activity context, List<JSONObject> list,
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

    private int opItem = 0;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.orders_all_adapter,
                    null);
            holder = new ViewHolder();
            holder.order_img = (ImageView) convertView
                    .findViewById(R.id.order_img);
            holder.order_title = (TextView) convertView
                    .findViewById(R.id.order_title);
            holder.text_date = (TextView) convertView
                    .findViewById(R.id.text_date);
            holder.order_date = (TextView) convertView
                    .findViewById(R.id.order_date);
            holder.order_number = (TextView) convertView
                    .findViewById(R.id.order_number);
            holder.order_people = (TextView) convertView
                    .findViewById(R.id.order_people);
            holder.order_phone = (TextView) convertView
                    .findViewById(R.id.order_phone);
            holder.order_money = (TextView) convertView
                    .findViewById(R.id.order_money);
            holder.orders_cancel = (TextView) convertView
                    .findViewById(R.id.orders_cancel);
            holder.orders_pay = (TextView) convertView
                    .findViewById(R.id.orders_pay);

            holder.rl_time = (RelativeLayout) convertView
                    .findViewById(R.id.rl_time);

            holder.rl_people = (RelativeLayout) convertView
                    .findViewById(R.id.rl_people);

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

        // Cleared before the status blocks, so a reused row shows no date when a block finds no
        // usable time or the status matches no block.
        holder.order_date.setText("");

        JSONArray jsonArray = null;

        // A local that starts null on every bind, so a block whose parse fails sees null and never
        // the entry of a row bound earlier.
        JSONObject jsonObject = null;

        // status:0 1 2 3 4 9

        // status == 0 或 1,可取消订单
        if (list.get(position).optString("status").equals("0")
                | list.get(position).optString("status").equals("1")) {

            // 按钮
            holder.orders_cancel.setVisibility(View.GONE);
            // For statuses 0 and 1 the second button becomes the cancel button, styled with
            // bg_quxiaoxuangkuang and #345a72 text.
            holder.orders_pay.setVisibility(View.VISIBLE);
            holder.orders_pay.setText("取消订单");

            holder.text_date.setText("预约服务时间：");
            holder.orders_pay.setBackgroundResource(R.drawable.bg_quxiaoxuangkuang);
            holder.orders_pay.setTextColor(Color.parseColor("#345a72"));

            try {
                // The booking-time row is shown and the contact row hidden before the parse, so
                // the layout holds even if orderList fails to parse.
                holder.rl_time.setVisibility(View.VISIBLE);
                holder.rl_people.setVisibility(View.GONE);

                // orderList is held as a string and parsed on every bind; a failure or an empty
                // list leaves jsonObject null and the date empty.
                jsonArray = new JSONArray(list.get(position).getString("orderList"));
                if (jsonArray.length() > 0) {
                    jsonObject = new JSONObject(jsonArray.get(0).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This if has no braces and governs the whole nested if below.
            if (jsonObject != null)

                if (TextUntil.isValidate(jsonObject.optString("yytime"))) {

                    // The date is the first 10 characters of yytime followed by two spaces and
                    // yysjd; a 19-character yytime is cut to 10, and one shorter than 10 leaves
                    // the date empty.
                    if (jsonObject.optString("yytime").length() >= 10) {

                        // 日期
                        holder.order_date.setText(jsonObject.optString("yytime").subSequence(0, 10) + "  "
                                + jsonObject.optString("yysjd"));
                    }
                }


            // 取消订单
            holder.orders_pay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sends the order's "id" as the "orderNo" extra, read from the list at click
                    // time by the captured position.
                    Intent i = new Intent(context, CancelActivity.class);
                    i.putExtra("orderNo", list.get(position).optString("id"));
                    context.startActivity(i);
                }
            });
        }
        // status == 2 去联系 //等待确认
        if (list.get(position).optString("status").equals("2")) {

            // 按钮
            holder.rl_time.setVisibility(View.GONE);
            // For status 2, the contact row replaces the time row, and the second button loses its
            // text and takes the bg_dianhua background.
            holder.orders_cancel.setVisibility(View.GONE);
            holder.rl_people.setVisibility(View.VISIBLE);
            holder.orders_pay.setText("");
            holder.orders_pay.setBackgroundResource(R.drawable.bg_dianhua);

            try {
                // No length check here; get(0) on an empty array throws, which the catch below
                // handles by leaving jsonObject null.
                JSONArray jsonArray1 = new JSONArray(list.get(position).getString("orderList"));

                // An empty orderList throws, is caught, and jsonObject stays null: no server name.
                jsonObject = new JSONObject(jsonArray1.get(0).toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // 负责人名字
            holder.order_people.setText(jsonObject == null ? "" : jsonObject.optString("servername"));

            // 负责人电话
            holder.order_phone.setText(list.get(position).optString("lxrlxdh"));

            // Captured from the TextView after it is set, so it holds "lxrlxdh" or "" when that
            // key is missing; an empty value dials "tel:" with no number.
            final String phone = holder.order_phone.getText().toString();
            // 拨打电话
            holder.orders_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + phone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
        //status == 3,已完成 去评价
        if (list.get(position).optString("status").equals("3")) {

            try {
                // As in the status 2 block, an empty orderList throws on get(0) and is caught,
                // leaving jsonObject null.
                JSONArray jsonArray1 = new JSONArray(list.get(position).getString("orderList"));

                jsonObject = new JSONObject(jsonArray1.get(0).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            holder.rl_time.setVisibility(View.VISIBLE);

            holder.rl_people.setVisibility(View.GONE);

            holder.text_date.setText("服务完成时间：");
            // The completion date is the first 10 characters of "endtime"; a shorter or missing
            // endtime leaves the date empty.
            if (jsonObject != null && TextUntil.isValidate(jsonObject.optString("endtime"))) {

                if (jsonObject.optString("endtime").length() >= 10) {
                    // 完成时间
                    holder.order_date.setText(jsonObject.optString("endtime").subSequence(0, 10));
                }

            }

            holder.orders_cancel.setVisibility(View.VISIBLE);
            holder.orders_cancel.setText("去分享");

            // The share button opens WindowActivity with no extras.
            holder.orders_cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WindowActivity.class);
                    context.startActivity(i);
                }
            });

            holder.orders_pay.setVisibility(View.VISIBLE);
            holder.orders_pay.setBackgroundResource(R.drawable.bg_fukuanxuankuang);
            holder.orders_pay.setTextColor(Color.parseColor("#B85C00"));
            holder.orders_pay.setText("去评价");
            // 当前事件去评价
            holder.orders_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the raw orderList string, the service name and "notall" as the "all"
                    // extra, all read from the list at click time.
                    Intent i = new Intent(context, ListDiscussActivity.class);
                    i.putExtra("list", list.get(position).optString("orderList"));
                    i.putExtra("fwnrname", list.get(position).optString("fwnrname"));
                    i.putExtra("all", "notall");
                    context.startActivity(i);
                }
            });
        } else if (list.get(position).optString("status").equals("4")) {

            try {
                JSONArray jsonArray1 = new JSONArray(list.get(position).getString("orderList"));

                jsonObject = new JSONObject(jsonArray1.get(0).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.rl_time.setVisibility(View.VISIBLE);
            // Shown again here so a reused row whose button had been hidden gets it back.
            holder.orders_pay.setVisibility(View.VISIBLE);
            // status==4 已评
            holder.rl_people.setVisibility(View.GONE);
            holder.orders_cancel.setVisibility(View.VISIBLE);
            holder.text_date.setText("服务完成时间：");
            if (jsonObject != null && TextUntil.isValidate(jsonObject.optString("endtime"))) {

                if (jsonObject.optString("endtime").length() >= 10) {
                    holder.order_date.setText(jsonObject.optString("endtime").subSequence(0, 10));
                }

            }

            holder.orders_cancel.setText("去分享");

            holder.orders_cancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, WindowActivity.class);
                    context.startActivity(i);
                }
            });
            // Button styling for rated orders; the other branches set their own text colour.
            holder.orders_pay.setBackgroundResource(R.drawable.bg_quxiaoxuangkuang);
            holder.orders_pay.setTextColor(Color.parseColor("#345a72"));
            holder.orders_pay.setText("已评");
            // Clearing the listener keeps a reused row that last showed status 3 from keeping its
            // rating action.
            holder.orders_pay.setOnClickListener(null);

        }
        if (list.get(position).optString("status").equals("9")) {
            // status == 9 已撤销
            try {
                // The labels are set before the parse inside the try, so they still apply when
                // orderList fails to parse.
                holder.rl_time.setVisibility(View.VISIBLE);

                holder.rl_people.setVisibility(View.GONE);
                holder.orders_cancel.setVisibility(View.GONE);
                holder.text_date.setText("预约服务时间：");
                holder.orders_pay.setBackgroundResource(R.drawable.bg_quxiaoxuangkuang);
                holder.orders_pay.setTextColor(Color.parseColor("#345a72"));
                holder.orders_pay.setText("已撤销");


                JSONArray jsonArray1 = new JSONArray(list.get(position).getString("orderList"));

                jsonObject = new JSONObject(jsonArray1.get(0).toString());


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same date as for statuses 0 and 1: first 10 characters of yytime, two spaces, then
            // yysjd.
            if (jsonObject != null && TextUntil.isValidate(jsonObject.optString("yytime"))) {

                if (jsonObject.optString("yytime").length() >= 10) {

                    // 日期
                    holder.order_date.setText(jsonObject.optString("yytime").subSequence(0, 10) + "  "
                            + jsonObject.optString("yysjd"));
                }
            }

            // The styling is set again after the parse, and the listener is cleared, so a reused
            // row keeps no cancel, call or rating action.
            holder.orders_cancel.setVisibility(View.GONE);

            holder.orders_pay.setBackgroundResource(R.drawable.bg_quxiaoxuangkuang);
            holder.orders_pay.setTextColor(Color.parseColor("#345a72"));
            holder.orders_pay.setText("已撤销");
            holder.orders_pay.setOnClickListener(null);


        }
        return convertView;
    }

    class ViewHolder {
        ImageView order_img;
        TextView order_people, order_phone, order_money;
        TextView order_title, order_date, order_number;
        TextView orders_cancel, orders_pay, text_date;
        RelativeLayout rl_time, rl_people;
    }
}
