/*
 * Implements a camera control panel as a custom View and runs the capture sessions for its three
 * modes: a stereo pair, a swing multi-angle series and a fixed multi-angle series. Touches pick
 * round buttons on a scaled panel bitmap beside the live-preview area. The owning SPShot activity
 * passes each captured JPEG to TakePicture, which writes it as a numbered file and draws the
 * session's first frame as a shifted, semi-transparent alignment guide. SavePicture joins those
 * numbered files into one .MPO file and adds MP-format APP2 segments. State such as mCapture,
 * mPictureCount and mButtonNo is shared by touch handling, drawing, the activity's dialog
 * callbacks and a Handler that loops saved frames for playback.
 */
package com.ixronix.spshot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Screen extends View
{
	/**
	 * Button numbers are also indexes into the button_pos coordinate pairs. CheckButton scans all
	 * six only after pictures exist; otherwise it stops below BUTTON_PREVIEW, so the preview and
	 * save buttons cannot be hit.
	 */
	private static final int BUTTON_COUNT = 6;
	private static final int BUTTON_PARAM = 0;
	private static final int BUTTON_MODE = 1;
	private static final int BUTTON_FOCUS = 2;
	public  static final int BUTTON_CAPTURE = 3;
	private static final int BUTTON_PREVIEW = 4;
	public  static final int BUTTON_SAVE = 5;

	/**
	 * Mode values start at 1 so they index dialog_title and led_pos_y directly; index 0 of those
	 * arrays is the app title and an unused LED slot.
	 */
	private static final int CAMERA_MODE_STEREO = 1;
	private static final int CAMERA_MODE_SWING = 2;
	private static final int CAMERA_MODE_FIX = 3;
	
	private static final int MAX_PATH = 256;
	private static final int JPEG_QUALITY = 80;
	/**
	 * The first image's APP2 size for two pictures; SavePicture adds 16 bytes for each extra
	 * picture. Each later image gets a fixed 98-byte segment, and its written length field 0x0060
	 * (96) excludes the 2-byte marker.
	 */
	private static final int APP2_SEGMENT_SIZE1  = 160;
	private static final int APP2_SEGMENT_SIZE2  = 98;
	private static final int OFFSET_START = 10;
	private static final int PREVIEW_ALPHA = 128;
	private static final int MULTI_COUNT = 8;

	private static final int STEREO_SHIFT = 20;
	private static final int SWING_SHIFT = 10;

	private static final boolean SHOW_DIALOG = true;
	public  static final byte SHOW_DIALOG_BIT = 1;
	/**
	 * Design height of the panel layout: every position and size below is in these design pixels
	 * and is multiplied by mPictureRatio when drawn or hit-tested.
	 */
	private static final int picture_height = 540; 		// 基準画像の高さ
	private static final int button_size = 92;

	// 写真実寸を基準に寸法を指定
	private static final int disable_pos_x = 0;
	private static final int disable_pos_y = 358;
	private static final int disable_width = 165;
	private static final int disable_height = 185;
	/**
	 * One (x, y) centre per button number, in design pixels; each button is a circle of diameter
	 * button_size.
	 */
	private static final float[] button_pos = 
		{ 44.0f,44.0f, 116.0f,131.0f, 98.0f,222.0f, 98.0f,313.0f, 98.0f,402.0f, 98.0f,490.0f }; // ボタン位置
	private static final float led_pos_x = 52.0f;
	private static final int led_size = 16;
	private static final String[] dialog_title = { "サンデーフォトショット", "ステレオ撮影", "マルチアングル撮影(スイング)", "マルチアングル撮影(固定)" };
	private static final float[] led_pos_y = { 0.0f, 101.0f, 127.0f, 152.0f };			// LED位置(Y)

	// MPOヘッダデータ
	private static final byte[] MARKER_HEADER = {(byte)0xff,(byte)0xd8,(byte)0xff,(byte)0xe1};
	private static final byte[] MARKER_APP2 = {(byte)0xff,(byte)0xe2};
	private static final byte[] MPO_ID = {'M','P','F',(byte)0};
	private static final byte[] ENDIAN_ID = {'I','I',(byte)0x2a,(byte)0};
	private static final byte[] MPO_VER = {'0','1','0','0'};
	private static final byte[] MPO_TYPE_CODE1 = {(byte)2,(byte)0,(byte)2,(byte)32};
	private static final byte[] MPO_TYPE_CODE2 = {(byte)2,(byte)0,(byte)2,(byte)0};

	/**
	 * Also the on-screen width of the preview area, since the control panel's left edge is set to
	 * CAPTURE_WIDTH.
	 */
	public  int CAPTURE_WIDTH = 640;			// 撮影幅
	public  int CAPTURE_HEIGHT = 480;			// 撮影高さ
	public  int mSampleSize;					// サンプリング数倍

	private int mPreviewAlpha;					// プレビューアルファ値
	private int mMultiCount;					// マルチアングル撮影枚数
	private int mStereoShift;
	private int mSwingShift;

	public  int mJpegQuality;					// JPEGクォリティ
	public  int mCameraMode = CAMERA_MODE_STEREO;	// 撮影モード(1=ステレオ、2=マルチアングル(スイング)、3=マルチアングル(固定))

	private String	mSaveDir;					// 保存ディレクトリ
	private Bitmap  mPreviewImg = null;			// プレビュー画像
	private Bitmap  mControlImg = null;			// ボタン表示画像
	private Bitmap  mDownImg = null;			// ボタン選択表示画像
	private Bitmap  mLEDImg = null;				// LED表示画像
	private Bitmap  mDisableImg = null;			// 保存不可画像
	private Rect    mSaveRect;					//   保存矩形

	private boolean mShowDialog;
	private float   mPictureRatio;

	/**
	 * img_no is the 0-based index of the frame shown during playback (-1 for none), and
	 * img_increase is its +1/-1 step direction.
	 */
	private int		img_no = -1;
	private int		img_increase = 1;

	private int     mCurrentShift;
	private LoopEngine loopEngine = null;

	// 以下public変数

	public int      mPictureCount = 0;			// 撮影枚数
	public int	    mSaveCount = 0;				// 保存写真枚数
	/**
	 * Counts the frames received in this session, including the swing reference frame that is
	 * never written; -1 means no session.
	 */
	public int      mCapture = -1;				// 撮影カウンタ(0以上 撮影中 -1:撮影モード外
	/**
	 * Set on touch down by CheckButton and acted on at touch up by DoFunction; -1 means nothing
	 * pressed.
	 */
	public int  	mButtonNo = -1;				// 押されたボタン番号
	public boolean  mEnableCapture = true;		// 撮影許可中(同一ボタン押下抑制用)
	private boolean mPreview = false;			// プレビュー表示フラグ
	public boolean  mSavePicture = false;		// 保存完了フラグ
	public boolean  mNintendo = true;

	/**
	 * mCaptureRect is the source area inside mPreviewImg, and mPreviewRect is where that area is
	 * drawn. TakePicture shifts them in opposite directions so the guide appears offset.
	 */
	public Rect     mCaptureRect;				//   ライブプレビューを表示する矩形(データ)
	public Rect     mPreviewRect;				//   ライブプレビューを表示する矩形(表示用)
	public Rect     mControlRect;				//   コントロールを表示する矩形(データ)
	public Rect     mDestRect;					//   コントロールを表示する矩形(表示用)
	private Rect    destRect;					//   押されたボタン表示矩形
	
	private SPShot mParent;
	private Paint mPreviewPaint;				// 描画用paint(プレビュー)
	private Paint mControlPaint;				// 描画用paint(コントロール)

	public Screen(Context context)
	{
		super(context);
		// The context must be the SPShot activity, or this cast throws ClassCastException.
		mParent = (SPShot)context;

		// パラメータを初期化
		GetParameters();
		
		// 撮影サイズを矩形に設定
		mCaptureRect = new Rect(0,0,CAPTURE_WIDTH,CAPTURE_HEIGHT);
		mPreviewRect = new Rect(0,0,CAPTURE_WIDTH,CAPTURE_HEIGHT);
		mDestRect = new Rect(0,0,CAPTURE_WIDTH,CAPTURE_HEIGHT);
		destRect = new Rect();
		
		// ペイントオブジェクト作成
		mPreviewPaint = new Paint();
		mControlPaint = new Paint();

		// Alpha 0 keeps the preview invisible until the first shot sets mPreviewAlpha.
		mPreviewPaint.setARGB(0,PREVIEW_ALPHA,PREVIEW_ALPHA,PREVIEW_ALPHA);

		// 表示領域を取得
        Window window = mParent.getWindow();
		// Fills mDestRect with the visible window area; its left edge is then moved so that the
		// panel takes only the width right of the preview.
		window.getDecorView().getWindowVisibleDisplayFrame(mDestRect);

		mDestRect.left = CAPTURE_WIDTH; // コントロールはプレビュー領域の右に表示

		// コントロール画像を作成
		Resources res = getContext().getResources();
		mControlImg = BitmapFactory.decodeResource(res, R.drawable.control);
		mControlRect = new Rect();
		mControlRect.left = 0;
		mControlRect.top = 0;
		mControlRect.right = mControlImg.getWidth();
		mControlRect.bottom = mControlImg.getHeight();

		// 縦横長さ比較し大きい方でマッチ
		mPictureRatio = (float)(mDestRect.bottom - mDestRect.top) / (float)mControlRect.bottom;
		if (((float)(mDestRect.right - mDestRect.left) / (float)mControlRect.right) < mPictureRatio) {
			mControlRect.right = (int)((float)(mDestRect.right - mDestRect.left) / mPictureRatio);
		}
		// From here on the ratio is measured against the design height, which is what all the
		// layout constants use.
		mPictureRatio = (float)(mDestRect.bottom - mDestRect.top) / (float)picture_height;

		// その他画像をロード
		mDownImg = BitmapFactory.decodeResource(res, R.drawable.down);
		mLEDImg = BitmapFactory.decodeResource(res, R.drawable.led);
		mDisableImg = BitmapFactory.decodeResource(res, R.drawable.disable);

		// 保存ボタン矩形を作成
		mSaveRect = new Rect();
		// Converts the save-button overlay to screen pixels; at ratio 1.0 with the panel at x 640
		// it spans x 640–805, y 358–543.
		mSaveRect.left = mDestRect.left + (int)(disable_pos_x * mPictureRatio);
		mSaveRect.right = mSaveRect.left + (int)(disable_width * mPictureRatio);
		mSaveRect.top = mDestRect.top + (int)(disable_pos_y * mPictureRatio);
		mSaveRect.bottom = mSaveRect.top + (int)(disable_height * mPictureRatio);
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
		// Masking strips the pointer-index bits, so only the first finger's down and the last
		// finger's up match these cases.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN){
			// ボタンに押されたかチェック
			if (CheckButton(event.getX(),event.getY())) invalidate();	
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
			// ボタンを離したときの処理
			DoFunction();
		}				            
        // Consuming the event is what makes the matching ACTION_UP arrive here.
        return true;
    }

	// 画面描画
	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);

		// The fill uses the preview paint's current alpha, so it is invisible while that alpha is
		// 0.
		c.drawRect(mCaptureRect,mPreviewPaint);
		// Source and destination rectangles have equal widths, so the guide is shifted, not
		// scaled.
		if (mPreviewImg != null) c.drawBitmap(mPreviewImg,mCaptureRect,mPreviewRect,mPreviewPaint);

		// コントロール画面を描画

		if (mControlImg != null){
			// 背景描画
			c.drawBitmap(mControlImg,mControlRect,mDestRect,mControlPaint);

			// LED表示
			destRect.left = mDestRect.left + (int)((led_pos_x - led_size / 2) * mPictureRatio);
			destRect.right = destRect.left + (int)(led_size * mPictureRatio);
			// mCameraMode indexes led_pos_y directly, so it must be within 0–3.
			destRect.top = mDestRect.top + (int)((led_pos_y[mCameraMode] - led_size / 2) * mPictureRatio);
			destRect.bottom = destRect.top + (int)(led_size * mPictureRatio);
			c.drawBitmap(mLEDImg,null,destRect,mControlPaint);
		}

		// 保存未完了時は保存禁止
		if ((mPictureCount == 0)||(mCapture != -1)){
			c.drawBitmap(mDisableImg,null,mSaveRect,mControlPaint);
		}

		// The test starts at 1, so button 0 (parameters) never shows the pressed image.
		if (mButtonNo >= 1){

			// 押されたボタンを表示
			destRect.left = mDestRect.left + (int)((button_pos[mButtonNo * 2] - button_size / 2) * mPictureRatio);
			destRect.right = destRect.left + (int)(button_size * mPictureRatio);
			destRect.top = mDestRect.top + (int)((button_pos[mButtonNo * 2 + 1] - button_size / 2) * mPictureRatio);
			destRect.bottom = destRect.top + (int)(button_size * mPictureRatio);
			c.drawBitmap(mDownImg,null,destRect,mControlPaint);
		}
	}

	// ボタン押下時の処理
	public void DoFunction()
	{
		// During a session only focus reaches the switch. Any other button asks whether to abort
		// (dialog 1). A touch that hits no button takes the next frame, and mEnableCapture blocks
		// repeats until something outside this class sets it back to true.
		if ((mCapture != -1)&&(mButtonNo != BUTTON_FOCUS)) {
			if (mButtonNo != -1){
				mParent.mDialog.show(dialog_title[0],"撮影が終了していません。\n終了しますか?",1,false);
			}
			else if (mEnableCapture){
				// 撮影する
				mButtonNo = BUTTON_CAPTURE;
				mEnableCapture = false;
				mParent.takePicture();
			}
		}
		else if (((mButtonNo == BUTTON_CAPTURE)||(mButtonNo == BUTTON_MODE))&&(mPictureCount > 0)&&(!mSavePicture)){
			// 未保存の写真がある場合はメッセージ
			mParent.mDialog.show(dialog_title[0],"画像が保存されていません。\n撮影した画像をSDカードに保存しますか?",2,false);
		}
		else {
			switch(mButtonNo)
			{
				case BUTTON_PARAM: // パラメータ設定
					mParent.defineParam();
					break;
				case BUTTON_MODE:
					ChangeCameraMode();
					break;
				case BUTTON_FOCUS:
					mParent.autoFocus();
					break;
				case BUTTON_CAPTURE: // 撮影
					StartCapture(true);
					break;
				case BUTTON_PREVIEW:
				case BUTTON_SAVE:
					// Preview and save share this check; with no pictures the press is cleared and
					// only a message is shown.
					if (mPictureCount == 0){
						mButtonNo = -1;
						invalidate(); // コントロール画面のLEDを更新
						mParent.mDialog.show(dialog_title[0],"撮影が終了していません。",0,false);
					}
					else if (mButtonNo == BUTTON_PREVIEW){
						StartPreview();
					}
					else {
						mParent.mDialog.show(dialog_title[0],"撮影した画像をSDカードに保存しますか?",2,false);
					}
					break;
			}
	   	}
	}
	
	// 押されたボタンをチェック
	public boolean CheckButton(float x,float y)
	{
		// Moves the touch into design coordinates: subtract the panel origin, then divide by the
		// scale.
		float xpos = (x - mDestRect.left) / mPictureRatio;
		float ypos = (y - mDestRect.top) / mPictureRatio;
		int button_count;

		if (mPictureCount == 0) button_count = BUTTON_PREVIEW;
		else button_count = BUTTON_COUNT;
 	    for(int nLoop = 0; nLoop <  button_count; ++nLoop){
			float pos = (button_pos[nLoop * 2] - xpos) * (button_pos[nLoop * 2] - xpos) + 
						(button_pos[nLoop * 2 + 1] - ypos) * (button_pos[nLoop * 2 + 1] - ypos);
			// A hit is a squared distance below 92*92/4 = 2116, which is a radius of 46. Example:
			// design point (100, 225) against button 2 at (98, 222) gives 4 + 9 = 13, which is a
			// hit.
			if (pos < (button_size * button_size / 4)){
				// プレビューをやめる(プレビューを押した場合以外)
				if ((mPreview)&&(nLoop != BUTTON_PREVIEW)) StartPreview();

				mButtonNo = nLoop;
	   			return true;
			}
		}

		// どのボタンも押されていない場合はプレビューをやめる
		if (mPreview) StartPreview();
		mButtonNo = -1;
		return false;
	}
   	
	//  撮影開始/中止
	public void StartCapture(boolean start)
	{
		// A new session clears the count and hides the guide until TakePicture receives its first
		// frame.
		if (start){
			// 初期化
			mCapture = 0;
			mPictureCount = 0;						// 撮影枚数:0
			mPreviewPaint.setAlpha(0);				// プレビューを透明にする
			mCaptureRect.left = 0;
			mCaptureRect.right = CAPTURE_WIDTH;
			mSavePicture = false;						// 保存写真なし

			if (mShowDialog){
				String msg;
				if (mCameraMode == CAMERA_MODE_SWING) msg = "基準となる正面のショットを撮影してください。\nこの画像は出力されません。\nプレビュー画面をタッチすると撮影されます。";
				else if (mCameraMode == CAMERA_MODE_FIX) msg = "最初のアングル(一番右を向く)を撮影してください。\nプレビュー画面をタッチすると撮影されます。";
				else msg = "左目の画像を撮影してください。\nプレビュー画面をタッチすると撮影されます。";
				mParent.mDialog.show(dialog_title[mCameraMode],msg,0,false);
			}
		}
		else {
			// 撮影終了
			mCapture = -1;
			mButtonNo = -1;
			// Stopping requires mPreviewImg to be set, which TakePicture does on the session's
			// first frame.
			mPreviewImg.recycle();
			mPreviewImg = null;
			mPreviewPaint.setAlpha(0);
		}
		invalidate();
	}
	
	// 1枚撮影完了(上のレイヤで1枚撮影を行いそのデータを渡す想定)
	/*
	 * 引数 byte[] JPEG画像：一枚のdataを渡す
	 */
	public boolean TakePicture(byte[] data)
	{
		int shift = 0;

		// Files are numbered from mPictureCount + 1. Because the swing reference frame is not
		// counted, the first written file is always 0001.jpg.
		String filename = mSaveDir + String.format("%04d",mPictureCount + 1) + ".jpg";
		Bitmap bmp = BitmapFactory.decodeByteArray(data,0,data.length);

		// 最初の画像を取得してプレビューに使用
		if (mCapture == 0){
			mPreviewImg = Bitmap.createBitmap(bmp);
			mPreviewPaint.setAlpha(mPreviewAlpha);
		}

		try {
			if (mCameraMode == CAMERA_MODE_SWING){
				if (mCapture == 0){ // 最初だけは保存しない＋シフト数設定
					// In swing mode the first frame is only a reference: it is neither written nor
					// counted. With mMultiCount 8 the shift counter starts at 4.
					mCurrentShift = mMultiCount / 2;
				}
				else {
					// 0から順に1枚ずつずらす

					shift = (mCurrentShift + 1) * mSwingShift * -1;

					// ずらした画像を作成
					Bitmap shift_bmp = Bitmap.createBitmap(CAPTURE_WIDTH,CAPTURE_HEIGHT, Bitmap.Config.ARGB_8888);
					Canvas cv = new Canvas(shift_bmp);
					Paint p = new Paint();
					p.setColor(Color.BLACK);
					Rect srcRect,dstRect;
					// A negative shift crops the source on the right and draws it |shift| pixels
					// to the right, leaving the left strip of the new bitmap unfilled; a positive
					// shift does the mirror image.
					if (shift < 0){
						srcRect = new Rect(0,0,CAPTURE_WIDTH + shift,CAPTURE_HEIGHT);
						dstRect = new Rect(shift * -1,0,CAPTURE_WIDTH,CAPTURE_HEIGHT);
					}
					else {
						srcRect = new Rect(shift,0,CAPTURE_WIDTH,CAPTURE_HEIGHT);
						dstRect = new Rect(0,0,CAPTURE_WIDTH - shift,CAPTURE_HEIGHT);
					}
					cv.drawBitmap(bmp,srcRect,dstRect,p);
			
					// ずらした後の画像を保存
					FileOutputStream outputStream = new FileOutputStream(filename);
					shift_bmp.compress(Bitmap.CompressFormat.JPEG,mJpegQuality,outputStream);
					outputStream.close();

					// 保存した画像を読み込み、元画像のAPP1に続けて先頭20バイト以降を書き直す
					FileInputStream inputStrem = new FileInputStream(filename);
					// available() is taken as the whole length of the just-written file.
					int jpeg_len = inputStrem.available();
					byte[] readBytes = new byte[jpeg_len];
					inputStrem.read(readBytes);
					inputStrem.close();

					// 20バイト読み飛ばし
					int data_len = (data[4] << 8 & 0xff00) + (data[5] & 0x00ff); // APP1マーカ直後のサイズ
					int header_len = data_len + 4;
					FileOutputStream fos = new FileOutputStream(filename);
					fos.write(data,0,header_len);
					// The original SOI and APP1 are written first, then the re-encoded file from
					// byte 20 onward, so that file's own first 20 bytes are replaced.
					fos.write(readBytes,OFFSET_START + 10,jpeg_len - (OFFSET_START + 10));
					fos.close();
					mPictureCount++;
				}
			}
			else {
				// Stereo and fixed modes store the camera's bytes unchanged.
				FileOutputStream fos = new FileOutputStream(filename);
				fos.write(data);
				fos.close();
				mPictureCount++;
			}
		}
		catch (IOException e) {
			// A write failure ends the whole session rather than skipping one frame.
			StartCapture(false);	// 撮影終了
			mParent.mDialog.show(dialog_title[0],"撮影画像をSDカードに保存できません。\nUSBストレージモードになっていないか確認してください。",0,false);
			return false;
		}

		// プレビュー行う
		if (mCameraMode == CAMERA_MODE_STEREO) shift = mStereoShift;
		else if (mCameraMode == CAMERA_MODE_SWING) {
			shift = mCurrentShift * mSwingShift;
			mCurrentShift--;
		}

		// Example with the stereo default shift 20: the source becomes x 20–640 and the
		// destination x 0–620, so the guide is drawn 20 px to the left.
		if (shift < 0){
			// データ側
			mCaptureRect.left = 0;
			mCaptureRect.right = CAPTURE_WIDTH + shift;
			mPreviewRect.left = shift * -1;
			mPreviewRect.right = CAPTURE_WIDTH;
		}
	    else {
			// データ側
			mCaptureRect.left = shift;
			mCaptureRect.right = CAPTURE_WIDTH;
			mPreviewRect.left = 0;
			mPreviewRect.right = CAPTURE_WIDTH - shift;		
		}
		invalidate();
    	// The increment comes after the preview update, so the follow-up instructions (mCapture ==
    	// 1) appear only once, after the first frame.
    	mCapture++;

		// 最後の写真か判定
		if ((mPictureCount == mMultiCount)||((mCameraMode == CAMERA_MODE_STEREO)&&(mPictureCount == 2))){
			StartCapture(false);
		}
		else {
			if ((mShowDialog)&&(mCapture == 1)){
				String msg;
				if (mCameraMode == CAMERA_MODE_SWING) msg = "カメラを右にバーンしてプレビュー画面を最初に撮影した基準ショットに重ねてください。\n続けて左にバーンしながら" + String.valueOf(mMultiCount - 1) + "枚のショットを撮影してください。";
				else if (mCameraMode == CAMERA_MODE_FIX) msg = "被写体を右から左に回転させてプレビュー画面を最初に撮影した基準ショットに重ねてください。\n続けて被写体を回転させながら" + String.valueOf(mMultiCount - 2) + "枚のショットを撮影してください。";
				else msg = "カメラを右にずらしてプレビュー画面を左目の画像に重ね右目の画像を撮影してください。";
				msg += "\nプレビュー画面をタッチすると撮影されます。";
				mParent.mDialog.show(dialog_title[mCameraMode],msg,0,false);
				
			}
		}
		return true;
	}

	// 保存処理
	public boolean SavePicture()
	{
		int[] app1_size;
		int[] pad_count;
		int[] jpeg_size;

		int app2_segment_size;

		// メインプロファイルと従プロファイルのSegmentサイズ(APP2:16B + MPENTRY:16B)
		app2_segment_size = (mPictureCount - 2) * 16 + APP2_SEGMENT_SIZE1;

		// 保存ファイル名取得(すでにSPS_xxxx.MPOがある場合には保存しない->ここで回避)
		// mSaveCountは0で始まる
		String filename;
		// Moves mSaveCount past any existing SPS_nnnn.MPO names; after a successful save it is
		// incremented again so the next save starts at a new number.
		while(true){
			filename = mSaveDir + "SPS_" + String.format("%04d",mSaveCount + 1) + ".MPO";
	    	File file = new File(filename);
			if (file.exists()) mSaveCount++;
			else break;
		}

		// 画像サイズ設定
		byte[] bytes2 = new byte[2];
		byte[] bytes4 = new byte[4];
		app1_size = new int[mPictureCount];
		pad_count = new int[mPictureCount];
		jpeg_size = new int[mPictureCount];

		try {
			File multi_name = new File(filename);
			FileOutputStream multi_file = new FileOutputStream(multi_name);
			FileInputStream[] jpeg_file = new FileInputStream[mPictureCount];
			int count,segSize,data_len;
			byte[] buf = new byte[MAX_PATH];

			// 1枚ずつ開き、必要サイズを計算
			int max_size = 0;
			// First pass: opens every numbered JPEG and records its size. It checks that the file
			// starts with SOI plus APP1 and records the APP1 size including those 4 marker bytes
			// (length 0x0010 → 20). The streams stay open, positioned after byte 6.
			for(int picture_no = 0;picture_no < mPictureCount;picture_no++){

				// JPEGファイルを開く
				filename = mSaveDir + String.format("%04d",picture_no + 1) + ".jpg";
				jpeg_file[picture_no] = new FileInputStream(filename);
				jpeg_size[picture_no] = jpeg_file[picture_no].available();

				// APP1マーカをチェック
				jpeg_file[picture_no].read(buf,0,6);
				// On a bad header the partial .MPO is closed and deleted before returning.
				if ((buf[0] != MARKER_HEADER[0])||(buf[1] != MARKER_HEADER[1])||(buf[2] != MARKER_HEADER[2])||(buf[3] != MARKER_HEADER[3])){
					multi_file.close();
					for(int nLoop = 0;nLoop <= picture_no;nLoop++) jpeg_file[nLoop].close();
					multi_name.delete();
    				return false;
    			}
    			app1_size[picture_no] = ((buf[4] & 0xff) << 8) + (buf[5] & 0xff) + 4;

				if (jpeg_size[picture_no] > max_size) max_size = jpeg_size[picture_no];
			}
			// One buffer as large as the largest file lets each image's remaining bytes be copied
			// with a single read.
			buf = new byte[max_size];

			// 0枚目を保存
			multi_file.write(MARKER_HEADER,0,4);
			data_len = app1_size[0] - 4;		// 0枚目のサイズを保存
			bytes2[0] = (byte)((data_len >> 8) & 0xff);
			bytes2[1] = (byte)(data_len & 0xff);
			multi_file.write(bytes2,0,2);

		   	// 0枚目のJPEGファイル($FFD8 $FFE1($APP1)を除く)
   			count = jpeg_file[0].read(buf,0,(app1_size[0] - 6));
			multi_file.write(buf,0,count);
			
			// APP2を保存(+8)
			multi_file.write(MARKER_APP2,0,2);
			// The JPEG segment length is big-endian and counts itself but not the 2-byte marker.
			multi_file.write((app2_segment_size - 2) >> 8);
			multi_file.write((app2_segment_size - 2) & 0xff);

			// MPヘッダ
			multi_file.write(MPO_ID,0,4);
			multi_file.write(ENDIAN_ID,0,4);

			// bytes4 starts as all zeros, so this writes the little-endian offset 8 to the first
			// IFD.
			bytes4[0] = 8;				// 高位0
			multi_file.write(bytes4);

			// エントリ数3
			bytes2[0] = 3;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 0;
			// ENDIAN_ID selects little-endian order, so each tag number goes low byte first: {0x00,
			// 0xB0} is tag 0xB000.
			bytes2[1] = (byte)0xb0;
			multi_file.write(bytes2,0,2);

			// バージョン
			bytes2[0] = 7;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 4;
			multi_file.write(bytes4,0,4);
			multi_file.write(MPO_VER,0,4);

			// インデックス1(MP_Entry)
			bytes2[0] = 1;
			bytes2[1] = (byte)0xb0;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 4;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);
			// Only the low byte is set, so the stored picture count holds up to 255.
			bytes4[0] = (byte)mPictureCount;	// mPictureCountは1以上
			multi_file.write(bytes4,0,4);

			// MP_Entry部
			bytes2[0] = 2;
			bytes2[1] = (byte)0xb0;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 7;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			// MP Entryは1枚16バイト、その後に次のIFD(属性)が続く
			bytes4[0] = (byte)(mPictureCount * 16);
			bytes4[1] = (byte)(mPictureCount * 16 >> 8);
			multi_file.write(bytes4,0,4);
			bytes4[0] = 50;
			bytes4[1] = 0;
			multi_file.write(bytes4,0,4);
			bytes4[0] = (byte)(50 + mPictureCount * 16);
			bytes4[1] = (byte)(50 + mPictureCount * 16 >> 8);
			multi_file.write(bytes4,0,4);

			int next_start = 0;
			for(int nLoop = 0;nLoop < mPictureCount;nLoop++){

				// Type Code
				if (nLoop == 0) multi_file.write(MPO_TYPE_CODE1,0,4);
				else multi_file.write(MPO_TYPE_CODE2,0,4);

				// 画像サイズ(16バイト境界にする)
				segSize = jpeg_size[nLoop] + app2_segment_size;
				// Rounds each image's segment up to a multiple of 16. Example: 100001 + 160 =
				// 100161 → 6261 * 16 = 100176, so pad_count is 15.
				segSize = (segSize + 15) / 16; segSize *= 16; // 16の倍数にする
				pad_count[nLoop] = segSize - (jpeg_size[nLoop] + app2_segment_size);
				bytes4[0] = (byte)(segSize & 0xff);
				bytes4[1] = (byte)((segSize >> 8) & 0xff);
				bytes4[2] = (byte)((segSize >> 16) & 0xff);
				bytes4[3] = (byte)((segSize >> 24) & 0xff);
				multi_file.write(bytes4,0,4);

				// オフセット
				bytes4[0] = (byte)(next_start & 0xff);
				bytes4[1] = (byte)((next_start >> 8) & 0xff);
				bytes4[2] = (byte)((next_start >> 16) & 0xff);
				bytes4[3] = (byte)((next_start >> 24) & 0xff);
				multi_file.write(bytes4,0,4);

				// 次のオフセット
				if (nLoop == 0) next_start = segSize - app1_size[0] - OFFSET_START + 2;
				else next_start += segSize;
				
				// 0を書き込む
				bytes4[0] = 0;
				bytes4[1] = 0;
				bytes4[2] = 0;
				bytes4[3] = 0;
				multi_file.write(bytes4,0,4);

				// Only the first entry uses the larger first-image APP2 size; every later entry
				// uses the fixed 98.
				app2_segment_size = APP2_SEGMENT_SIZE2;
			}

			// インデックス2
			bytes2[0]= 4;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 1;
			bytes2[1] = (byte)0xb1;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 4;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);

			// タグ0xB204
			bytes2[0]= 4;
			bytes2[1] = (byte)0xb2;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 4;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);

			// タグ0xB205
			bytes2[0] = 5;
			bytes2[1] = (byte)0xb2;
			multi_file.write(bytes2,0,2);
			// Types 10 and 5 are TIFF rational types of 8 bytes each, so their value fields hold
			// offsets instead of the data.
			bytes2[0] = 10;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 1;
			multi_file.write(bytes4,0,4);
			bytes4[0] = (byte)(104 + mPictureCount * 16);
			bytes4[1] = (byte)(104 + mPictureCount * 16 >> 8);
			multi_file.write(bytes4,0,4);
		
			// タグ0xB206
			bytes2[0] = 6;
			bytes2[1] = (byte)0xb2;
			multi_file.write(bytes2,0,2);
			bytes2[0] = 5;
			bytes2[1] = 0;
			multi_file.write(bytes2,0,2);
			bytes4[0] = 1;
			// Clears the high byte left over from the 0xB205 value above.
			bytes4[1] = 0;
			multi_file.write(bytes4,0,4);
			bytes4[0] = (byte)(112 + mPictureCount * 16);
			bytes4[1] = (byte)(112 + mPictureCount * 16 >> 8);
			multi_file.write(bytes4,0,4);

			// オフセット
			bytes4[0] = 0;
			bytes4[1] = 0;
			multi_file.write(bytes4,0,4);

			// 16バイトを0xffで埋めて書き込む
			for(int nLoop = 0;nLoop < 16;nLoop++) buf[nLoop] = (byte)0xff;
	   		multi_file.write(buf,0,16);

			// Copies the rest of the first JPEG after its APP1 segment, then zero padding up to
			// the 16-byte boundary.
			count = jpeg_file[0].read(buf,0,jpeg_size[0]);
			multi_file.write(buf,0,count);

			// 0枚目の画像の終了位置にPadを入れる
			if (pad_count[0] > 0){
				for(int nLoop = 0;nLoop < pad_count[0];nLoop++) buf[nLoop] = 0;
				multi_file.write(buf,0,pad_count[0]);
			}
		
		    // 1枚目以降保存
		   	for(int picture_no = 1;picture_no < mPictureCount;picture_no++){
		
				// マーカ($FFD8 $FFE1($APP1))
				multi_file.write(MARKER_HEADER,0,4);
	
				// マーカ後のサイズ
				data_len = app1_size[picture_no] - 4;
				bytes2[0] = (byte)((data_len >> 8) & 0xff);
				bytes2[1] = (byte)(data_len & 0xff);
				multi_file.write(bytes2,0,2);

	    		count = jpeg_file[picture_no].read(buf,0,app1_size[picture_no] - 6);	// APP1マーカ以降をコピー
	    		multi_file.write(buf,0,count);
	    
				// APP2を足す
				multi_file.write(MARKER_APP2,0,2);
				multi_file.write(0);
				multi_file.write(0x60);
	
				// $4D $50 $46 $00
				multi_file.write(MPO_ID,0,4);
	
				multi_file.write(ENDIAN_ID,0,4);
		
				bytes4[0] = 8;			// 高位0
				multi_file.write(bytes4,0,4);
		
				// インデックス2
				bytes2[0]= 5;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 0;
				bytes2[1] = (byte)0xb0;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 7;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes4[0] = 4;
				multi_file.write(bytes4,0,4);
				multi_file.write(MPO_VER,0,4);

				bytes2[0] = 1;
				bytes2[1] = (byte)0xb1;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 4;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes4[0] = 1;
				multi_file.write(bytes4,0,4);
				// Gives each later image its 1-based index.
				bytes4[0] = (byte)((picture_no + 1) & 0xff);
				multi_file.write(bytes4,0,4);

				bytes2[0] = 4;
				bytes2[1] = (byte)0xb2;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 4;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes4[0] = 1;
				multi_file.write(bytes4,0,4);
				bytes4[0] = 1;
				multi_file.write(bytes4,0,4);

				bytes2[0] = 5;
				bytes2[1] = (byte)0xb2;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 10;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes4[0] = 1;
				multi_file.write(bytes4,0,4);
				// These offsets are constants because every later APP2 segment has the same
				// layout.
				bytes4[0] = 74;
				multi_file.write(bytes4,0,4);
				
				bytes2[0] = 6;
				bytes2[1] = (byte)0xb2;
				multi_file.write(bytes2,0,2);
				bytes2[0] = 5;
				bytes2[1] = 0;
				multi_file.write(bytes2,0,2);
				bytes4[0] = 1;
				multi_file.write(bytes4,0,4);
				bytes4[0] = 0x52;
				multi_file.write(bytes4,0,4);

				// オフセット
				bytes4[0] = 0;
				multi_file.write(bytes4,0,4);
		
		    	// 0xffで埋めた後対象画像保存
				for(int nLoop = 0;nLoop < 16;nLoop++) buf[nLoop] = (byte)0xff;
			   	multi_file.write(buf,0,16);
				count = jpeg_file[picture_no].read(buf,0,jpeg_size[picture_no]);
	    		multi_file.write(buf,0,count);

				// Pad数挿入
				if (pad_count[picture_no] > 0){
					for(int nLoop = 0;nLoop < pad_count[picture_no];nLoop++) buf[nLoop] = 0;
					multi_file.write(buf,0,pad_count[picture_no]);
				}
	   		}
			multi_file.close();

			// 処理のためのファイルはすべて開いているのでここでまとめて閉じる
			for(int picture_no = 0;picture_no < mPictureCount;picture_no++){
				jpeg_file[picture_no].close();
			}

	    }
		catch (IOException e){
		   	mParent.mDialog.show(dialog_title[0],"画像の保存に失敗しました",0,false);
			return false;
		}

	    // Save success is what lets DoFunction and CheckFinish stop asking about unsaved pictures.
	    mSavePicture = true;	// 保存完了
	    mSaveCount++; 
	    mButtonNo = -1;
	    invalidate();					// LED再表示
    
        if (mShowDialog){
			String msg = "画像は[SPS_" + String.format("%04d",mSaveCount) + ".MPO]という名前で[" + mSaveDir + "]フォルダーに保存されました。";
	       	mParent.mDialog.show(dialog_title[0],msg,0,false);
        }
        return true;	
	}

	// プレビュー画像をイメージファイルから取得
	private void GetImage(int img_no)
	{
		// Index 0 maps to 0001.jpg, matching the numbering in TakePicture.
		String filename = mSaveDir + String.format("%04d",img_no + 1) + ".jpg";
		mPreviewImg = BitmapFactory.decodeFile(filename);	
	}

	// ディレクトリ内とりあえず順次表示
	public void StartPreview()
	{
		// Toggles playback: stopping clears the flag, releases the shown bitmap and hides the
		// preview layer.
		if (mPreview){
			// プレビューを終了する
			if (loopEngine != null) loopEngine.stop();
			if (mPreviewImg != null) {
				mPreviewImg.recycle();
				mPreviewImg = null;
			}
			mPreviewPaint.setAlpha(0);
			mPreview = false;
			mButtonNo = -1;
			img_no = -1;
			invalidate();
		}
		else {
			// プレビューを開始する
			img_no = -1;
			img_increase = 1;
        	mPreviewPaint.setAlpha(255);
			// The Handler is created on first use with the no-argument constructor, so it binds to
			// the calling thread's Looper.
			if (loopEngine == null) loopEngine = new LoopEngine();
			loopEngine.start();
			mPreview = true;
		}
	}

	// 設定取得
	public void GetParameters()
	{
		int[] work = new int[SPShot.PARAMETER_SIZE];
		mSaveDir = GetParameters(work,false); // 保存ディレクトリ || SaveCount | CameraMode | ShowDialog | PreviewAlpha | MultiCount | Quality | Stereoshift | Swingshift

		mSaveCount = work[0];
		mCameraMode = work[1];
		// Only the SHOW_DIALOG_BIT flag is checked; other bits in that byte are ignored.
		mShowDialog = ((work[2] & SHOW_DIALOG_BIT) == SHOW_DIALOG_BIT); 
		mPreviewAlpha = work[3];
		mMultiCount = work[4];
		mJpegQuality = work[5];
		mStereoShift = work[6];
		mSwingShift = work[7];
	}

	public String GetParameters(int[] work,boolean default_param)
	{
		String save_dir = "";
		try {
			FileInputStream inputStrem;
	
			// With default_param set, a different file name is opened. When that file is absent,
			// the FileNotFoundException branch fills the built-in defaults.
			if (default_param) inputStrem = getContext().openFileInput("dummy.dat");
			else inputStrem = getContext().openFileInput(SPShot.file_name);
			int inputsize = inputStrem.available();
			byte[] readBytes = new byte[inputsize];
			inputStrem.read(readBytes);

			// The save counter is stored big-endian over two bytes, matching the /256 and %256
			// split in UpdateParameters.
			work[0] = (readBytes[0] << 8 & 0xff00) + (readBytes[1] & 0x00ff);	// 保存カウンタ
			work[1] = readBytes[2];								// カメラモード
			work[2] = readBytes[3];								// ダイアログ表示フラグ
			// Masked to 0–255 because a stored 128 would otherwise read back as -128.
			work[3] = readBytes[4] & 0x00ff;						// プレビューアルファ値
			work[4] = readBytes[5];								// 撮り溜め枚数
			work[5] = readBytes[6];								// JPEGクォリティ
			work[6] = readBytes[7];								// Stereoshift
			work[7] = readBytes[8];								// Swingshift

			// Everything after the fixed PARAMETER_SIZE bytes is the save directory, decoded with
			// the default charset that getBytes() used when writing.
			save_dir = new String(readBytes,SPShot.PARAMETER_SIZE,readBytes.length - SPShot.PARAMETER_SIZE);	// 保存ディレクトリ
			inputStrem.close();
		}
		catch (FileNotFoundException e) {
			work[0] = 0;				// カウンタ初期値0
			work[1] = CAMERA_MODE_STEREO;		// カメラ初期モード = ステレオ
			work[2] = SHOW_DIALOG_BIT;		// ダイアログ表示
			work[3] = PREVIEW_ALPHA;	// プレビューアルファ値 = 128(50%)
			work[4] = MULTI_COUNT;		// 撮り溜め枚数
			work[5] = JPEG_QUALITY;		// JPEGクォリティ
			work[6] = STEREO_SHIFT;		// Stereoshift
			work[7] = SWING_SHIFT;		// Swingshift
		}
		catch (IOException e) {
		}

		// 保存パス作成
		if (save_dir.length() == 0){
			save_dir = Environment.getExternalStorageDirectory().getPath() + "/SPShot/"; 
		}
		File dirs = new File(save_dir);
		if (!dirs.exists()) dirs.mkdirs();
		return save_dir;
	}

	// カメラモード変更
	private void ChangeCameraMode()
	{
		// Cycles stereo → swing → fixed → stereo.
		mCameraMode++;
		if (mCameraMode > CAMERA_MODE_FIX) mCameraMode = CAMERA_MODE_STEREO;
		mButtonNo = -1;
		invalidate();
	}

	public void InitMessage()
	{
        // Shown only when the dialog flag from the settings is set.
        if (mShowDialog){
			String msg = "撮影モードを選んで撮影ボタンを押してください。\nパラメータの設定は右上のアイコンをタッチすると行えます。\n撮影モードは上から" + dialog_title[1] + "、" + dialog_title[2] + "、" + dialog_title[3] + "です。\n撮影が終わったら保存ボタンで画像をSDカードに保存してください。\n";
			mParent.mDialog.show(dialog_title[0],msg,0,false);
        }
	}

	// キャプチャ中止
	public void AbortCapture()
	{
		// プレビュー後始末
		mCapture = -1;
		if (mPreviewImg != null){
			mPreviewImg.recycle();
			mPreviewImg = null;
			mPreviewPaint.setAlpha(0);
		}
		mPictureCount = 0;
		img_no = -1;
		if (mButtonNo == BUTTON_CAPTURE) mButtonNo = -1;
		invalidate();
		if (mButtonNo != -1) DoFunction();
	}
	
	// パラメータ更新
	public void UpdateParameters()
	{
		byte[] writeBytes = new byte[SPShot.PARAMETER_SIZE];

		// Example: a count of 300 is stored as 1, 44.
		writeBytes[0] = (byte)(mSaveCount / 256);
		writeBytes[1] = (byte)(mSaveCount % 256);
		writeBytes[2] = (byte)(mCameraMode);
		writeBytes[3] = (mShowDialog) ? SHOW_DIALOG_BIT : (byte)0;
		writeBytes[4] = (byte)(mPreviewAlpha);
		writeBytes[5] = (byte)(mMultiCount);
		writeBytes[6] = (byte)(mJpegQuality);
		writeBytes[7] = (byte)(mStereoShift);
		writeBytes[8] = (byte)(mSwingShift);
	
		try{
			// Overwrites the whole settings file: the fixed bytes first, then the directory
			// string.
			FileOutputStream fileOutputStream = getContext().openFileOutput(SPShot.file_name,SPShot.file_mode);
			fileOutputStream.write(writeBytes);
			fileOutputStream.write(mSaveDir.getBytes());
			fileOutputStream.close();
		}
		catch(IOException e){
		}
	}

	// 保存完了チェック
	public boolean CheckFinish()
	{
		// Returns true only when no session is running and nothing is unsaved; otherwise it shows
		// a dialog with its last argument true and returns false.
		if (mCapture != -1){
			// 途中であることを知らせる
			mParent.mDialog.show(dialog_title[0],"撮影が終了していません。\n終了しますか?",1,true);
	   	}
		else if ((mPictureCount > 0)&&(!mSavePicture)){
			mParent.mDialog.show(dialog_title[0],"画像が保存されていません。\n撮影した画像をSDカードに保存しますか?",2,true);
 		}
		else return true;
		return false;
	}

	// プレビューを切り替えるためのLoopEngine
	class LoopEngine extends Handler
	{
		public boolean isUpdate;

		public void start(){
			isUpdate = true;
			// Calling handleMessage directly shows the first frame at once on the caller's thread.
			handleMessage(new Message()); 
		}
		
		public void stop(){
			isUpdate = false;
		}

		@Override
		public void handleMessage(Message msg){
			// Dropping queued messages keeps a repeated start from running two timer chains at
			// once.
			removeMessages(0);
			// stop() only clears the flag; the next scheduled message then does nothing and does
			// not reschedule. With one picture or none, nothing is shown.
			if ((isUpdate)&&(mPictureCount > 1)){
				
				// 増加を反転
				if (img_no == (mPictureCount - 1)) img_increase = -1;
				else if (img_no == 0) img_increase = 1;

				img_no += img_increase;
				GetImage(img_no);
				invalidate();
				// Each frame shows for 2000 / count ms (integer division), so 8 pictures step
				// every 250 ms and one sweep takes about 2 s.
				sendMessageDelayed(obtainMessage(0),2000 / mPictureCount);
			}
		}
	}
}
