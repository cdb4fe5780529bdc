/*
 * Shows a list of reviews passed in through the launching Intent. The "list" extra holds a JSON
 * array string; each element is parsed into a JSONObject and handed, together with the "fwnrname"
 * and "all" extras, to ListDiscussAdapter. A static field keeps the latest created instance.
 */
package com.renvaVia.controller;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.adapter.ListDiscussAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* type name: ListDiscussActivity
* description: 
* 评论列表
 */
public class ListDiscussActivity extends BaseActivity  implements OnClickListener {

	private LinearLayout btn_back;
	private List<JSONObject> list;
	private ListDiscussAdapter adapter;
	private TextView main_head_title ;
	//服务内容名称
	private String fwnrname;
	private ListView listView_discuss;
	private String all;
	/**
	 * Set in onCreate to the most recently created instance, so other code can reach it.
	 */
	public static ListDiscussActivity instance = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ListDiscussActivity.class);
		setContentView(R.layout.activity_list_discuss);
		instance =this; 
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("评价中心");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		all =getIntent().getStringExtra("all");
		listView_discuss =(ListView) findViewById(R.id.listView_discuss);
		String body = getIntent().getStringExtra("list");
		fwnrname =getIntent().getStringExtra("fwnrname");
		list = new ArrayList<JSONObject>();
		JSONObject json;
		
		try {
			// Each element is read with getString and parsed again. An element that is not an
			// object throws, which ends the loop and keeps only the elements already added.
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				json = new JSONObject(jsonArray.getString(i));
				list.add(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateListView(list,fwnrname,all);	
	}
	
	
	/**
	 * Builds a new adapter on every call and attaches it, replacing any earlier one.
	 */
	private void updateListView(List<JSONObject> newList,String fwnrname,String all) {
		this.list = list;
		this.fwnrname =fwnrname;
		this.all=all;
		adapter = new ListDiscussAdapter(this,list,listView_discuss,fwnrname,all);
		listView_discuss.setAdapter(adapter);
	}
		
		
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			return;
		}
	}

}
