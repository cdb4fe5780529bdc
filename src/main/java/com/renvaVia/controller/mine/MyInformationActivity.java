/*
 * Shows and edits the signed-in user's profile, filling labels from the cached JSON in
 * GlobalBuffer.userInfo. Tapping the head image opens a popup that offers the camera, the gallery
 * or an enlarged preview. A camera shot (request 10) or a gallery pick (request 11) goes to a
 * square crop (request 9), and the cropped bitmap is then compressed, saved and uploaded by
 * UpdateInfo. The keeper-relation row fetches the options (LoadDataRelation), opens a chooser
 * (request 2) and posts the choice (LoadData). A successful upload or post sets
 * GlobalBuffer.isUpdateMine, so the next onResume reloads the profile through LoadUserInfo, which
 * rebuilds the screen.
 */
package com.renvaVia.controller.mine;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvaVia.BaseActivity;
import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.ModifyPayPwdActivity;
import com.renvaVia.controller.address.ApplicationTypeActivity;
import com.renvaVia.controller.address.ListOfAddressActivityActivity;
import com.renvaVia.util.DialogTool;
import com.renvaVia.util.HpToast;
import com.renvaVia.util.HttpGetPost;
import com.renvaVia.util.Res;
import com.renvaVia.util.StringUtils;
import com.renvaVia.util.TextUntil;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.util.image.LoadImageB;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料    MyInformationActivity
 */
public class MyInformationActivity extends BaseActivity implements View.OnClickListener{
    private TextView main_head_title;

    /**
     * Rows that open the keeper name editor, the relation chooser and the keeper phone editor;
     * setView registers the activity as their click listener.
     */
    private LinearLayout ll_keeper,ll_keeper_relation,ll_keeper_phone;
    private TextView mMyInformationKeeperRelation;
    private LinearLayout btn_back;

    private ImageView head_img;
    /**
     * Shared between the crop result, the enlarged preview popup and UpdateInfo, which compresses
     * it before uploading.
     */
    private Bitmap bitmap;
    private LinearLayout add_ll_popup;
    private ImageView show_ll_popup;
    private View parentView;

    /**
     * Both popups are rebuilt on every initData call, so each profile reload replaces them and
     * their listeners.
     */
    private PopupWindow addImagePop = null;
    private PopupWindow showImagePop = null;
    private View.OnClickListener addListener;
    /**
     * First holds the camera output file, then the compressed upload file written by
     * compressImage; it is null after a failed compression.
     */
    private String mPhotoPath;
    /**
     * Holds the raw option list from LoadDataRelation until a choice comes back, then holds the
     * chosen relation text.
     */
    private String relation;
    /**
     * Request code used by LoadDataRelation to open the chooser; onActivityResult matches it as
     * the literal case 2.
     */
    private int requestCode_relation=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this, MyInformationActivity.class);
        // The activity can be recreated while the camera app is in front, so the pending photo
        // path is restored here for the request-10 result.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
        }
        // Kept in a field because both popups use it as their showAtLocation anchor.
        parentView = getLayoutInflater().inflate(R.layout.my_information, null);
        setContentView(parentView);
        init();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it a recreated activity would open a null
        // path after the camera returns.
        outState.putString("mPhotoPath", mPhotoPath);
    }
    private void init(){
        setView();
        initData();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag right after starting the task gives one reload per change, not one on
        // every resume.
        if (GlobalBuffer.isUpdateMine) {
        	new LoadUserInfo().execute();
        	GlobalBuffer.isUpdateMine=false;
		}
    }
    private void initData(){
        head_img = (ImageView) findViewById(R.id.head_img);
        // With no valid cached profile the labels keep their layout defaults, but the popups and
        // head-image listener are still set up below.
        if (TextUntil.isValidate(GlobalBuffer.userInfo)) {
			try {
				JSONObject json = new JSONObject(GlobalBuffer.userInfo);
				((TextView) findViewById(R.id.mMyInformationName)).setText(json.optString("name"));
				((TextView) findViewById(R.id.mMyInformationGender)).setText(((json.optInt("gender", 0) == 0) ? "女": "男"));
				((TextView) findViewById(R.id.mMyInformationAge)).setText(json.optString("age"));
				((TextView) findViewById(R.id.mMyInformationPhone)).setText(json.optString("mobilePhone"));
				((TextView) findViewById(R.id.mMyInformationAddress)).setText(json.optString("address"));
				((TextView) findViewById(R.id.mMyInformationKeeper)).setText(json.optString("keeperName"));
				((TextView) findViewById(R.id.mMyInformationKeeperPhone)).setText(json.optString("keeperPhone"));
				((TextView) findViewById(R.id.mMyInformationKeeperRelation)).setText(json.optString("keeperRelation"));
				
				// The default head drawable is passed along so the view has an image when headIcon
				// is empty or fails to load.
				LoadImageB.getInstance().setImageForView(this, json.optString("headIcon"), head_img, R.drawable.default_head);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        //选择头像弹出框
        //show
        showImagePop = new PopupWindow(this);
        View showimageView = getLayoutInflater().inflate(R.layout.show_item_picture_popwindow, null);
        show_ll_popup = (ImageView) showimageView.findViewById(R.id.show_picture);
        showImagePop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        showImagePop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable lets the popup close on outside touches and back presses; the add
        // popup uses the same setup.
        showImagePop.setBackgroundDrawable(new BitmapDrawable());
        showImagePop.setFocusable(true);
        showImagePop.setOutsideTouchable(true);
        showImagePop.setContentView(showimageView);
        RelativeLayout showparent = (RelativeLayout) showimageView.findViewById(R.id.show_parent);
        // A tap on the backdrop or on the enlarged image itself closes the preview and stops its
        // slide-in animation.
        showparent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showImagePop.dismiss();
                show_ll_popup.clearAnimation();
            }
        });
        show_ll_popup.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showImagePop.dismiss();
                show_ll_popup.clearAnimation();
            }
        });


        //add
        addImagePop = new PopupWindow(this);
        View addimageView = getLayoutInflater().inflate(R.layout.head_icon_pop_window, null);
        add_ll_popup = (LinearLayout) addimageView.findViewById(R.id.ll_popup);
        addImagePop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        addImagePop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        addImagePop.setBackgroundDrawable(new BitmapDrawable());
        addImagePop.setFocusable(true);
        addImagePop.setOutsideTouchable(true);
        addImagePop.setContentView(addimageView);
        RelativeLayout parent = (RelativeLayout) addimageView.findViewById(R.id.parent);
        Button btCamera = (Button) addimageView.findViewById(R.id.item_popupwindows_camera);
        Button btPhoto = (Button) addimageView.findViewById(R.id.item_popupwindows_Photo);
        Button btCancel = (Button) addimageView.findViewById(R.id.item_popupwindows_cancel);
        Button btShow = (Button) addimageView.findViewById(R.id.item_popupwindows_show);
        parent.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addImagePop.dismiss();
                add_ll_popup.clearAnimation();
            }
        });
        // takePhoto runs before the popup is dismissed; both buttons end up in onActivityResult,
        // which sends the image on to the crop step.
        btCamera.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                takePhoto();
                addImagePop.dismiss();
                add_ll_popup.clearAnimation();
            }
        });
        btPhoto.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addImagePop.dismiss();
                add_ll_popup.clearAnimation();
                selectPhoto();
            }
        });
        btCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addImagePop.dismiss();
                add_ll_popup.clearAnimation();
            }
        });
        btShow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addImagePop.dismiss();
                add_ll_popup.clearAnimation();
                // Assumes the head image holds a BitmapDrawable, which is true for the cropped
                // bitmap set in onActivityResult and is expected from the image loader.
                BitmapDrawable bd = (BitmapDrawable) head_img.getDrawable();
                bitmap = bd.getBitmap();
                show_ll_popup.startAnimation(AnimationUtils.loadAnimation(MyInformationActivity.this, R.anim.activity_translate_in));
                showImagePop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                show_ll_popup.setImageBitmap(bitmap);
            }
        });

        // Slides the choice panel in from its animation and shows it pinned to the bottom of the
        // screen.
        addListener = new OnClickListener() {
            public void onClick(View v) {
                add_ll_popup.startAnimation(AnimationUtils.loadAnimation(MyInformationActivity.this, R.anim.activity_translate_in));
                addImagePop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        };

        head_img.setOnClickListener(addListener);
    }

    private void setView(){
        main_head_title= (TextView) findViewById(R.id.main_head_title);
        main_head_title.setText("我的资料");
        btn_back= (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);

        ll_keeper= (LinearLayout) this.findViewById(R.id.ll_keeper);
        ll_keeper.setOnClickListener(this);
        ll_keeper_relation= (LinearLayout) this.findViewById(R.id.ll_keeper_relation);
        ll_keeper_relation.setOnClickListener(this);
        mMyInformationKeeperRelation=(TextView) this.findViewById(R.id.mMyInformationKeeperRelation);
        ll_keeper_phone= (LinearLayout) this.findViewById(R.id.ll_keeper_phone);
        ll_keeper_phone.setOnClickListener(this);

    }
    private void selectPhoto() {
        // The gallery result arrives as request 11, with the picked content URI in the returned
        // intent's data.
        Intent i = new Intent(Intent.ACTION_PICK, null);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(i, 11);
    }
    //拍摄照片
    private void takePhoto() {
        Intent front_intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Creates the capture folder on external storage if it does not exist yet, so the empty
        // file below can be made in it.
        File front_dir = new File(Environment.getExternalStorageDirectory() + "/wdHost/Camera/");
        if (!front_dir.exists()) front_dir.mkdirs();

        // A random UUID name gives each capture a new file, so an older photo is never
        // overwritten.
        mPhotoPath = Environment.getExternalStorageDirectory() + "/wdHost/Camera/" + UUID.randomUUID().toString() + ".jpg";

        File front_file = new File(mPhotoPath);
        if (!front_file.exists()) {
            try {
                front_file.createNewFile();
            } catch (IOException e) {
            }
        }
        // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning it,
        // so the request-10 branch reads it back through mPhotoPath.
        front_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(front_file));
        startActivityForResult(front_intent, 10);
    }

	@Override
	public void onClick(View v) {
		
		// Dispatches clicks from every view that registered this activity as its listener, by view
		// id.
		switch (v.getId()) {
		case R.id.ll_address:
			Intent intent = new Intent(this, ListOfAddressActivityActivity.class);
			startActivity(intent);
			break;
			
		case R.id.ll_password:
			Intent intent2 = new Intent(this, ModifyPayPwdActivity.class);
			startActivity(intent2);
			break;
			
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.ll_keeper:
			Intent intentName = new Intent(this, ModiftyKeeperActivity.class);
			// The editor receives the keeper name currently on screen, not the cached JSON value.
			intentName.putExtra("name", ((TextView) findViewById(R.id.mMyInformationKeeper)).getText());
			startActivity(intentName);
			break;
		case R.id.ll_keeper_phone:
			Intent intentPhone = new Intent(this, ModiftyKeeperPhoneActivity.class);
			intentPhone.putExtra("mobilePhone", ((TextView) findViewById(R.id.mMyInformationKeeperPhone)).getText());
			startActivity(intentPhone);
			break;
		case R.id.ll_keeper_relation:
			 // Options are fetched first; the chooser opens only after LoadDataRelation succeeds.
			 new LoadDataRelation().execute();
			break;

		default:
			break;
		}
	}
	
	
	private void startPhotoZoom(Uri uri) {
        // Requests a 1:1 crop scaled to 200 by 200 with return-data set, so the result carries a
        // small bitmap in the "data" extra and arrives as request 9.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 9);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 9: // 裁剪头像
			// A cancelled crop returns no intent, so the user sees a cancel toast and nothing is
			// uploaded.
			if (data == null) {
				showCustomToast("取消上传");
				return;
			} else {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The small crop bitmap replaces the shared field, so both the enlarged
					// preview and the upload use the new image.
					bitmap = extras.getParcelable("data");
					head_img.setImageBitmap(bitmap); // 显示头像
					
					
					new UpdateInfo().execute(); // 上传头像
				}
			}
			return;
		case 10:// 拍摄照片
			// A cancelled capture (any result other than RESULT_OK) is ignored silently.
			if (resultCode == RESULT_OK) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					showCustomToast("SD卡不可用");
					return;
				}
				// Uses the path chosen in takePhoto, or the one restored in onCreate if the
				// activity was recreated.
				File file = new File(mPhotoPath); 
				startPhotoZoom(Uri.fromFile(file));
			}
			return;
		case 11:// 选择照片
			// A null intent from the picker is ignored with no toast; a non-OK result with an
			// intent shows the failure toast.
			if (data != null) {
				if (resultCode == RESULT_OK) {
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						showCustomToast("SD卡不可用");
						return;
					}
					Uri uri_front = data.getData();
					startPhotoZoom(uri_front);
				} else {
					showCustomToast("照片获取失败");
				}
			}
			return;
		// The chooser returns its pick under "change01"; the label is updated first because
		// LoadData reads that label as the value to post.
		case 2: // 关系
			if (data != null) {
				relation = data.getStringExtra("change01");
				mMyInformationKeeperRelation.setText(relation);
				new LoadData().execute(); // 上传关系
			}
			return;
		}
	}
	/**
	 * Encodes the bitmap as JPEG, lowers quality until the result is at most 100 KB, writes it to
	 * a new file and points mPhotoPath at it.
	 */
	private void compressImage(Bitmap image) {
        ByteArrayOutputStream baos = null;// 压缩后的图片数据在流里面
        FileOutputStream fos = null;
        ByteArrayInputStream isBm = null;
        BufferedOutputStream bos = null;
        
        try {
            baos = new ByteArrayOutputStream();
            // 把压缩后的数据存放到baos中
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            // Integer division rounds down, so 102,399 bytes counts as 99 KB and skips the loop.
            int KSize = baos.toByteArray().length / 1024;
            
            int quality = 100;
            // 进行循环压缩，直到压缩至100(k/image)之内
            while (KSize > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩(复用baos前必须先reset)
            	// Quality depends only on the current size: at 2,500 KB, 2500/1000 is 2, so 10
            	// minus 10 gives quality 0; at 1,800 KB, 1800/1000 is 1, so 50 minus 10 gives 40.
            	quality = KSize /1000 > 1 ? 10 : 50;
				quality = quality - 10;
                // Without the reset the new encoding would be appended to the previous one and the
                // measured size would only grow.
                baos.reset();
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                KSize = baos.toByteArray().length / 1024;
            }
            
            byte[] byteArray = baos.toByteArray();

            // 把压缩后的数据baos存放到ByteArrayInputStream中 
            isBm = new ByteArrayInputStream(byteArray);
            
            File dir = new File(Environment.getExternalStorageDirectory() + "/wdHost/Camera/");
            if (!dir.exists()) dir.mkdirs();
            
            // 生成一个图片名字
            String filename = UUID.randomUUID().toString();
            
            // The upload file always gets a fresh UUID name, separate from the camera capture
            // file.
            mPhotoPath = Environment.getExternalStorageDirectory() + "/wdHost/Camera/" + filename + ".jpg";
            System.out.println("save  pic ===========:" + mPhotoPath);
            File file = new File(mPhotoPath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
            }
            // 本地用于存放修改头像成功后的保存
            fos = new FileOutputStream(file);
            // The buffered stream wraps the file stream; the bytes reach the file only when it is
            // flushed or closed.
            bos = new BufferedOutputStream(fos);
            bos.write(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            mPhotoPath = null; // 压缩或保存失败：不上传旧的或不完整的文件
        } finally {
            // The buffered stream is closed before the file stream so its buffer is flushed while
            // the file is still open.
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isBm != null) {
                try {
                    isBm.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	
	
	/**
	 * Reloads the profile from the server into GlobalBuffer.userInfo and rebuilds the screen from
	 * it; started from onResume when the update flag is set.
	 */
	public class LoadUserInfo extends AsyncTask<String, Integer, Integer> {
		private JSONArray jsonArray = null;
		public String returnResult = "";
		/**
		 * Created when the task object is built, which here is on the UI thread in onResume.
		 */
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(MyInformationActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jsonArray = null;
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try {
				HttpGetPost httpgetpost = new HttpGetPost(MyInformationActivity.this);
				returnResult = httpgetpost.getContent("https://203.0.113.10:7001/yyrhpt/rest/users/currentLoginInfo.action?type=2", 1);
				System.out.println("列表       returnResult:" + returnResult);
				// The HTTP helper returns the text "connectionerror" instead of throwing on a
				// connection failure, so it is checked before any parsing.
				if (!returnResult.equals("connectionerror")) {
					// A response containing a literal failure marker counts as an error without
					// being parsed.
					if (!returnResult.contains("\"result\":\"failure\"")) {
						JSONObject jo = new JSONObject(returnResult);
						// Starts at 1 and is changed only when the parsed object is not a success.
						result = 1;
						if (Res.isSuccess(jo)) {
		    				// Only the "response" field is cached; initData parses it again as a
		    				// JSON object.
		    				GlobalBuffer.userInfo = jo.optString("response");
						} else if (Res.isSessionLost(jo)) {
							result = 999;
						} else {
							result = -1; // 加载错误
						}
					} else {
						result = -1; // 加载错误
					}
				} else {
					result = -3; // "网络错误";
				}
			} catch (Exception e) {
				result = -3;// 网络错误
			}
			// The code is published so the dialog and toasts are handled on the UI thread;
			// onPostExecute does nothing else.
			publishProgress(result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();
			if (values[0] == 1) {
				// init re-runs setView and initData, rebinding every label, listener and popup
				// from the fresh cache.
				init();
			} else if (values[0] == -1) {
				HpToast.showMessageBottom(MyInformationActivity.this, "没有数据");
			} else if (values[0] == -2) {
				HpToast.showMessageBottom(MyInformationActivity.this, "解析错误");
			} else if (values[0] == -3) {
				HpToast.showMessageBottom(MyInformationActivity.this, "网络错误");
			} else if(values[0] == 999) {
				UIHelper.showLoginDialog(MyInformationActivity.this);
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);
		}
	}
	/**
	 * Compresses the cropped bitmap, uploads the saved file and sets the update flag so the
	 * profile reloads on the next resume.
	 */
	public class UpdateInfo extends AsyncTask<String, Integer, Integer> {
		Dialog progressDialog; 
		private HashMap<String, String> params = new HashMap<String, String>();
		public String returnResult = "";
		String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool.getQueryLoadingDialog(MyInformationActivity.this);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... input) {
			int result = 0;
			// Compression runs on the background thread; if bitmap is null, whatever mPhotoPath
			// already holds is uploaded.
			if (bitmap != null) {
				compressImage(bitmap);

			}
			try {
				HttpGetPost httpgetpost = new HttpGetPost(mImplContext);
				// Sends the file at mPhotoPath, which compressImage has just set, or left null if
				// it failed.
				returnResult = httpgetpost.postImageFile("https://203.0.113.10:7001/yyrhpt/rest/order/phoneAction!getIOSPhotos.action?fileType=02", mPhotoPath);
				System.out.println("操作返回：returnResult：" + returnResult);
				if (!returnResult.equals("connectionerror")) {
					if (!returnResult.contains("\"result\":\"failure\"")) {
						JSONObject allObj = new JSONObject(returnResult);
						if (allObj != null && Res.isSuccess(allObj)) {
							result = 1;
							// The flag makes onResume fetch the new head icon the next time the
							// screen returns to the front.
							GlobalBuffer.isUpdateMine = true;
						} else if(Res.isSessionLost(allObj)){
							result = 999;
						} else {
							result = -1;
						}
					} else {
						result = -1; // 加载错误
					}
				} else {
					result = -3; // "网络错误";
				}
			} catch (Exception e) {
				result = -3;// 网络错误
				e.printStackTrace();
			}
			
			publishProgress(result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();
			if (values[0] == 999) {
				UIHelper.showLoginDialog(MyInformationActivity.this);
			} else if (values[0] == 1) {
				showCustomToast("修改成功");
			} else if (values[0] == -1) {
				showCustomToast("修改失败");
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);
			// Every result other than 1, including -1 and -3, ends with a toast: message when it
			// is not empty, otherwise the generic submit-failure text.
			if (returnResult != 1) {
				if (!StringUtils.isEmpty(message)) {
					showCustomToast(message);
				} else {
					showCustomToast("提交失败");
				}
			}
		}
	}
	/**
	 * Fetches the list of keeper relations and, on success, opens the chooser with it.
	 */
	public class LoadDataRelation extends AsyncTask<String, Integer, Integer> {
		private JSONArray jsonArray = null;
		public String returnResult = "";
		final Dialog progressDialog = DialogTool.getQueryLoadingDialog(MyInformationActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			jsonArray = null;
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = 0;
			try {
				HttpGetPost httpgetpost = new HttpGetPost(MyInformationActivity.this);
				returnResult = httpgetpost.getContent("https://203.0.113.10:7001/yyrhpt/rest/users/gxInfo.action", 1);
				System.out.println("列表       returnResult:" + returnResult);
				if (!returnResult.equals("connectionerror")) {
					if (!returnResult.contains("\"result\":\"failure\"")) {
						JSONObject jo = new JSONObject(returnResult);
						result = 1;
						if (Res.isSuccess(jo)) {
							// The raw response text is stored in the shared relation field and
							// handed to the chooser as the "jsons" extra.
							relation = jo.optString("response");
						} else if (Res.isSessionLost(jo)) {
							result = 999;
						} else {
							result = -1; // 加载错误
						}
					} else {
						result = -1; // 加载错误
					}
				} else {
					result = -3; // "网络错误";
				}
			} catch (Exception e) {
				result = -3;// 网络错误
			}
			publishProgress(result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();
			progressDialog.dismiss();
			// The chooser is started for a result so that its pick comes back to the request-2
			// case in onActivityResult.
			if (values[0] == 1) {
				Intent intent = new Intent(MyInformationActivity.this, ApplicationTypeActivity.class);
				intent.putExtra("jsons", relation);
				startActivityForResult(intent, requestCode_relation);
			} else if (values[0] == -1) {
				HpToast.showMessageBottom(MyInformationActivity.this, "没有数据");
			} else if (values[0] == -2) {
				HpToast.showMessageBottom(MyInformationActivity.this, "解析错误");
			} else if (values[0] == -3) {
				HpToast.showMessageBottom(MyInformationActivity.this, "网络错误");
			} else if(values[0] == 999) {
				UIHelper.showLoginDialog(MyInformationActivity.this);
			}
		}

		@Override
		protected void onPostExecute(Integer returnResult) {
			super.onPostExecute(returnResult);
		}
	}
	
	/**
	 * Posts the relation label's current text as keeperRelation and sets the update flag on
	 * success.
	 */
	public class LoadData extends AsyncTask<String, Integer, String> {
		Dialog progressDialog; // 进度条对话框
		private HashMap<String, String> params = new HashMap<String, String>();
        public String returnResult = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogTool.getQueryLoadingDialog(MyInformationActivity.this);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... input) {
			// Reads the text set just before this task was started in the request-2 branch of
			// onActivityResult.
			params.put("keeperRelation", mMyInformationKeeperRelation.getText().toString());
			int result = 0;
			try {
				HttpGetPost httpgetpost = new HttpGetPost(MyInformationActivity.this);
				returnResult = httpgetpost.http_post("https://203.0.113.10:7001/yyrhpt/rest/users/clientUpdate.action", params);
				System.out.println("列表       returnResult:" + returnResult);
				// The connection sentinel is checked first, then the failure marker, then the
				// parsed result.
				if (returnResult.equals("connectionerror")) {
					result = -3; // "网络错误";
				} else if (!returnResult.contains("\"result\":\"failure\"")) {
					JSONObject jo = new JSONObject(returnResult);
					result = 1;
					if (Res.isSuccess(jo)) {
						// Only a full success sets the flag; failure and session loss leave the
						// cached profile as it is.
						GlobalBuffer.isUpdateMine = true;
					} else if (Res.isSessionLost(jo)) {
						result = 999;
					} else {
						result = -1; // 操作失败
					}
				} else {
					result = -1; // 加载错误
				}
			} catch (Exception e) {
				Trace.e("DiscussActivity ==" + e.toString());
				result = -3;
			}
			publishProgress(result);
			// Returns the raw response, but all status handling happens in onProgressUpdate.
			return returnResult;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.dismiss();
			if (values[0] == 1) {
				HpToast.showMessageBottom(MyInformationActivity.this, "修改成功");
			} else if (values[0] == -1) {
				HpToast.showMessageBottom(MyInformationActivity.this, "修改失败");
			} else if (values[0] == -2) {
				HpToast.showMessageBottom(MyInformationActivity.this, "解析错误");
			} else if (values[0] == -3) {
				HpToast.showMessageBottom(MyInformationActivity.this, "网络错误");
			} else if(values[0] == 999) {
				UIHelper.showLoginDialog(MyInformationActivity.this);
			}
		}

		protected void onPostExecute(String returnResult) {
			super.onPostExecute(returnResult);
		}
	}
	
	/**
	 * Turns a media URI into a file path: null or "file" schemes give the URI path, "content"
	 * looks up the image DATA column, and other schemes or a null URI give null.
	 */
	public static String getRealFilePath( final Context context, final Uri uri ) {  
		
        if ( null == uri ) return null;  
        final String scheme = uri.getScheme();  
        String data = null;  
        // A URI with no scheme is treated as a bare file path.
        if ( scheme == null ) data = uri.getPath();  
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {  
            data = uri.getPath();  
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {  
            // Only the first row is read; an empty cursor or a missing DATA column leaves the
            // result null.
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );  
            if ( null != cursor ) {  
                if ( cursor.moveToFirst() ) {  
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );  
                    if ( index > -1 ) {  
                        data = cursor.getString( index );  
                    }  
                }  
                // The cursor is closed whether or not a row was found.
                cursor.close();  
            }  
        }  
        return data;  
    }  
}
