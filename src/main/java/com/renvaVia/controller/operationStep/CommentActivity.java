/*
 * Shows a read-only comment screen for one operation step, filled entirely from extras on the
 * launching Intent, as built by MedicalOptionBaseActivity.commentBtnClick. It shows a page title,
 * an optional comment text, an option title, one MedicalOptionTextView row per element of a JSON
 * array, and a header image chosen by step number. The back button closes the screen.
 */
package com.renvaVia.controller.operationStep;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.util.TextUntil;
import com.renvaVia.view.MedicalOptionTextView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 评论活动
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra key for the step index; initData maps 0 to 4 onto header images and defaults to
	 * 0 when the extra is absent.
	 */
	public static final String COMMENT_STEP_NO_KEY = "comment_step";
	public static final String COMMENT_TITLE_KEY = "comment_title";
	public static final String COMMENT_CONTENT_KEY = "comment_content";
	/**
	 * Intent extra key whose value is JSON array text; each element becomes one option row.
	 */
	public static final String COMMENT_OPTIONS_KEY = "comment_optios";

	private LinearLayout back;
	private int stepNo = 0;
	private String desContent;
	private LinearLayout mCommentContentLayout;
	private TextView mCommentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this,
				CommentActivity.class);
		setContentView(R.layout.activity_comment);

		// Views must be looked up before initData writes into mCommentText and
		// mCommentContentLayout.
		init();
	}

	private void init() {
		setBodyView();
		initData();
	}

	/**
	 * 布局
	 */
	private void setBodyView() {
		mCommentContentLayout = (LinearLayout) findViewById(R.id.mCommentContentLayout);
		back = (LinearLayout) findViewById(R.id.btn_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);

		mCommentText = (TextView) findViewById(R.id.mCommentText);
	}

	private void initData() {
		stepNo = getIntent().getIntExtra(COMMENT_STEP_NO_KEY, 0);
		// desContent is set only when the extra passes TextUntil.isValidate; otherwise it stays
		// null and the text view keeps its layout text.
		if (TextUntil.isValidate(getIntent().getStringExtra("workOrderComment"))) {
			desContent = getIntent().getStringExtra("workOrderComment");
		}
		((TextView) findViewById(R.id.main_head_title)).setText(getIntent()
				.getStringExtra("commentTitle"));

		if (TextUntil.isValidate(desContent)) {
			mCommentText.setText(desContent);
		}
		
		((TextView) findViewById(R.id.mCommentTitle)).setText(getIntent()
				.getStringExtra("commentOptionTitle"));
		
		String optionsString = getIntent().getStringExtra(COMMENT_OPTIONS_KEY);
		if(TextUntil.isValidate(optionsString)){
			try {
				JSONArray optionArray = new JSONArray(optionsString);
				for (int i = 0; i < optionArray.length(); i++) {
					// Each element goes through toString, so ["a","b"] gives two rows and a nested
					// array or object shows as its JSON text; malformed input adds no rows and
					// only prints the stack trace.
					MedicalOptionTextView textView = new MedicalOptionTextView(this,optionArray.get(i).toString());
					mCommentContentLayout.addView(textView);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		int headIconId = 0;
		// Any step other than 0 to 4 leaves headIconId at 0.
		switch (stepNo) {
		case 0:
			headIconId = R.drawable.bg_shengmenzhunbei;
			break;
		case 1:
			headIconId = R.drawable.bg_pinggu;
			break;
		case 2:
			headIconId = R.drawable.bg_caozuozhunbei;
			break;
		case 3:
			headIconId = R.drawable.bg_caozuoguocheng;
			break;
		case 4:
			headIconId = R.drawable.bg_caozuohou;
			break;
		default:
			break;
		}
		((ImageView) findViewById(R.id.mCommentHeadIcon))
				.setImageResource(headIconId);
	}

	// 按钮点击事件监听器
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
