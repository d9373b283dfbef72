/*
 * Shows modal alert dialogs for the SPShot activity, choosing the buttons by a mode from 0 to 3.
 * The choices are routed to SPShot's exit methods or to its Screen's abort, save and follow-up
 * calls.
 */
package com.ixronix.spshot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog {
	private SPShot mParent;
	private boolean mFinish;

	public Dialog(Context context) {
		// The context must be the SPShot activity itself, since the cast fails for any other
		// context.
		mParent = (SPShot) context;
	}

	public void show(String str_title, String str_message, int mode, boolean finish) {
		// Kept in a field rather than captured by the listeners, so a later show call made before
		// a button is pressed changes what the earlier dialog does.
		mFinish = finish;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mParent);
		alertDialogBuilder.setTitle(str_title);
		alertDialogBuilder.setMessage(str_message);

		if (mode == 0) {
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// appEnd closes the activity without asking Screen's CheckFinish.
					if (mFinish)
						mParent.appEnd();
				}
			});
		} else if (mode == 1) {
			alertDialogBuilder.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mFinish)
								mParent.appEnd();
							else
								mParent.mScreen.
									AbortCapture();		// 本当に途中停止するときに呼び出す
						}
					});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else if (mode == 2) {
			alertDialogBuilder.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int save_button;
							save_button = mParent.mScreen.mButtonNo;
							mParent.mScreen.SavePicture();
							// The button number is restored after SavePicture so the follow-up
							// below still sees the button that raised the dialog.
							mParent.mScreen.mButtonNo = save_button;
							if (mFinish)
								mParent.appEnd();
							else if (mParent.mScreen.mButtonNo != Screen.BUTTON_SAVE)
								mParent.mScreen.DoFunction();
						}
					});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mParent.mScreen.mSavePicture = true;	// 保存しないフラグをたてる
					if (mFinish)
						mParent.appEnd();
					else if (mParent.mScreen.mButtonNo != Screen.BUTTON_SAVE)
						mParent.mScreen.DoFunction();
					else {
						// The save button has no follow-up, so the selection is cleared and the screen
						// redrawn.
						mParent.mScreen.mButtonNo = -1;
						mParent.mScreen.invalidate();
					}
						
				}
			});
		} else if (mode == 3) {
			alertDialogBuilder.setPositiveButton("はい",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Mode 3 uses finish rather than appEnd, so SPShot's CheckFinish still decides
					// whether the app really closes.
					if (mFinish)
						mParent.finish();		// アプリを終了
				}
			});
		}

		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
}
