/*
 * Works as a result-returning picker: the caller must start it for a result to receive change01,
 * and leaving by back finishes without setResult, so the caller sees RESULT_CANCELED and no data.
 */
package com.renvaVia.controller.address;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the relation names given as the "jsons" extra (a JSON array); a tap returns the chosen
 * name as the "change01" extra and closes.
 */
public class ApplicationTypeActivity extends BaseActivity implements View.OnClickListener {

	private TextView main_head_title;
	private LinearLayout btn_back;
	private ListView listView;
	/**
	 * Filled before the adapter is set, and the same list backs both the adapter and the click
	 * handler, so a tapped position indexes it directly.
	 */
	private List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this, ApplicationTypeActivity.class);
		setContentView(R.layout.activity_application_type);
		setView();
	}

	private void setView() {
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_title.setText("监护人关系");
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		try {
			// Malformed JSON is logged and leaves the list empty, because the array constructor
			// fails before the loop adds anything.
			JSONArray array = new JSONArray(getIntent().getStringExtra("jsons"));
			for (int i = 0; i < array.length(); i++) {
				// optString turns non-string elements into their text form, so a number 3 becomes
				// "3".
				list.add(array.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("change01", list.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
