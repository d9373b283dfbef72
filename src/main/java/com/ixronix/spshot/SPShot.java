/*
 * Runs the camera screen. It places a preview SurfaceView sized to Screen's capture size below the
 * Screen view and drives the Camera from the surface callbacks. It exposes focus, capture, exit
 * and settings calls that Screen and Dialog use. Screen is also published through a static field
 * so the settings activity can read its values, and a confirmed settings result makes Screen
 * reload them.
 */
package com.ixronix.spshot;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;

public class SPShot extends Activity implements SurfaceHolder.Callback {

	public final static int PARAMETER_SIZE = 16;
	public final static String file_name = "param.dat";
	public final static int file_mode = MODE_PRIVATE;
	public Screen mScreen;
	public Dialog mDialog;
	/**
	 * Set in onCreate and read by DefineParamActivity, which therefore works only after this
	 * activity has been created.
	 */
	public static Screen mSScreen;

	private final static int REQUEST_INFORM_LIST = 1;
	private final static int REQUEST_DEFINE_PARAM = 2;

	private Camera mCamera = null;
    SurfaceHolder mHolder = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		{
			RelativeLayout view = new RelativeLayout(this);
			setContentView(view);
				
			mScreen = new Screen(this);
			mDialog = new Dialog(this);
			mSScreen = mScreen;
			
			/* キャプチャーサイズのカメラプレビュー用サーフェスビューを作成 */
			SurfaceView subview = new SurfaceView(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.surfaceView1);
			view.addView(subview, lp);
			ViewGroup.LayoutParams params1 = subview.getLayoutParams();
			params1.width = mScreen.CAPTURE_WIDTH;
			params1.height = mScreen.CAPTURE_HEIGHT;
			subview.setLayoutParams(params1);
			mHolder = subview.getHolder();
			mHolder.addCallback(this);
			// Push buffers are required for camera preview on older Android versions and ignored
			// on newer ones.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// Added after the preview surface so Screen is drawn above it.
			view.addView(mScreen);
			mScreen.InitMessage();
		}
	}
	
	@Override
	public void finish() {
		// Every finish call, including the default Back handling and Dialog mode 3, closes only
		// when Screen's CheckFinish agrees; appEnd is the path that skips this check.
		if (mScreen.CheckFinish())
			appEnd();
	}
	
	public void appEnd() {
		super.finish();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Relies on surfaceCreated having opened the camera; the preview is stopped because its
		// size should not change while it runs.
		mCamera.stopPreview();
		// 画面高さをカメラの画素高さより小さい時は、
		if (height < mScreen.CAPTURE_HEIGHT) {
			// キャプチャーする領域は画面サイズに収める
			mScreen.mCaptureRect.bottom= height;
		}
		
		Camera.Parameters params = mCamera.getParameters();
		//プレビューサイズとイメージサイズを設定する
		params.setPreviewSize(mScreen.CAPTURE_WIDTH, mScreen.CAPTURE_HEIGHT);
		params.setPictureSize(mScreen.CAPTURE_WIDTH, mScreen.CAPTURE_HEIGHT);
		params.setJpegQuality(mScreen.mJpegQuality);
		// カメラのパラメータをセットします
        mCamera.setParameters(params);
		mCamera.startPreview();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open takes the first back-facing camera; the surface is attached here, but the
		// preview only starts in surfaceChanged.
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		// Releasing here lets surfaceCreated open the camera again when the surface comes back.
		mCamera.release();
	}
	
    public void autoFocus() {
	     
        mCamera.autoFocus(new AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
				// Runs whether or not focusing succeeded, clearing the selected button and
				// redrawing.
				mScreen.mButtonNo = -1;
    			mScreen.invalidate();
            }
        });
    }
    
    public void takePicture() {

        // The third callback receives the JPEG data; capture is enabled again only after Screen
        // has the picture and the preview has restarted.
        mCamera.takePicture(null, null, new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mCamera.stopPreview();
				mScreen.TakePicture(data);
                mCamera.startPreview();
				mScreen.mEnableCapture = true;
            }
       });
    }

	public void defineParam() {
		Intent serverIntent = new Intent(this, DefineParamActivity.class);
		startActivityForResult(serverIntent, REQUEST_DEFINE_PARAM);
	}
	
	@Override
	public void onDestroy() {
		mScreen.UpdateParameters();
		super.onDestroy();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_spshot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.definition:
			// Same launch as defineParam, so both paths return through onActivityResult with
			// REQUEST_DEFINE_PARAM.
			Intent serverIntent = new Intent(this, DefineParamActivity.class);
			startActivityForResult(serverIntent, REQUEST_DEFINE_PARAM);
			return true;
			
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_INFORM_LIST) {
			if (resultCode == Activity.RESULT_OK) {

			}

		} else if (requestCode == REQUEST_DEFINE_PARAM) {
			// Reload the parameters after the settings screen was confirmed
			if (resultCode == Activity.RESULT_OK) {
				mScreen.GetParameters();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
