/*
 * Lists order entries as order_detail_list rows, each showing the entry's "id" and, when present,
 * its "servername". Fields are read with optString, so a missing key gives an empty string and
 * nothing throws. The server-name block is hidden when TextUntil.isValidate rejects the name, and
 * the divider is hidden on the last row.
 */
package com.renvaVia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.R;
import com.renvaVia.util.TextUntil;

import java.util.List;

import org.json.JSONObject;

public class OrderDetailAdapter extends BaseAdapter {
    private Context context;
    private List<JSONObject> list;
    private ListView listView;
    private String fwnrname, all;
    private LayoutInflater inflater;

    public OrderDetailAdapter(Context context, List<JSONObject> list, ListView listView) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A new view gets a ViewHolder kept in its tag; reused views read it back below.
            convertView = this.inflater.inflate(R.layout.order_detail_list, null);
            holder = new ViewHolder();
            holder.order_gongname = (TextView) convertView.findViewById(R.id.order_gongname);
            holder.order_gongnumber = (TextView) convertView.findViewById(R.id.order_gongnumber);
            holder.line = convertView.findViewById(R.id.line);
            holder.ll_doctor = (RelativeLayout) convertView.findViewById(R.id.ll_doctor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // findViewById returns null when the inflated layout has no R.id.line, and this guard lets
        // such rows still bind.
        if(holder.line != null){
            if(position == list.size() - 1){
                holder.line.setVisibility(View.GONE);
            }else {
                holder.line.setVisibility(View.VISIBLE);
            }
        }

        // optString gives "" for a missing "id", so the number field is blanked rather than left
        // over from a recycled view.
        holder.order_gongnumber.setText(list.get(position).optString("id"));

        // Both branches set the text and the visibility, so a reused view that showed a server
        // name is cleared and hidden for an entry without one.
        if (TextUntil.isValidate(list.get(position).optString("servername"))) {
            holder.order_gongname.setText(list.get(position).optString("servername"));
            holder.ll_doctor.setVisibility(View.VISIBLE);
        } else {
            holder.order_gongname.setText("");
            holder.ll_doctor.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView order_gongname, order_gongnumber;
        RelativeLayout ll_doctor;
        View line;
    }
}
