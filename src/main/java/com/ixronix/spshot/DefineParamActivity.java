/*
 * Provides the settings screen for the capture screen's values. On start it fills a check box and
 * text fields from the Screen that SPShot publishes statically. On OK it validates each field and
 * writes the values, with the save folder, to SPShot's private parameter file. The result stays
 * RESULT_CANCELED unless that write succeeds, so SPShot reloads parameters only after a real save.
 * Reset refills the fields from the same source, and Cancel and Back leave the file as it was
 * after a confirmation dialog.
 */
package com.ixronix.spshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

public class DefineParamActivity extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    // Set before any button exists so that every exit other than a successful OK, including
	    // Back or Cancel, reports RESULT_CANCELED to SPShot.
	    setResult(Activity.RESULT_CANCELED);
	       
        setContentView(R.layout.activity_define_params);		
		
		// The fields come from the layout just set, so this must follow setContentView; the reset
		// dialog calls the same method with true.
		GetParameters(false);
		
        {
            Button reset_button = (Button) findViewById(R.id.buttonReset);
            reset_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	checkReset(v.getContext());
                }
            });
        }
        {
            Button ok_button = (Button) findViewById(R.id.buttonOK);
            ok_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// False covers both a rejected field and a failed file write, and both show
                	// the same toast and keep the screen open.
                	if (!SaveParameters()) {
                        Toast.makeText(v.getContext(), "設定値の範囲が違っています", Toast.LENGTH_SHORT).show();
                	} else {
                        Intent intent = new Intent();
                        // Set result and finish this Activity
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
        {
            Button cancel_button = (Button) findViewById(R.id.buttonCancel);
            cancel_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
					checkCancel(v.getContext());
                }
            });
        }

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Enter are consumed on key-down, so Back asks before leaving instead of closing
        // at once, and Enter only hides the keyboard rather than reaching the focused field.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	checkCancel(this);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            	hideKeyBord();
            	return true;
            }
        }
        return super.dispatchKeyEvent(event);
	}

	private void hideKeyBord() {
		
		InputMethodManager imm;
		// Views in one window share a window token, so the save folder field serves to hide the
		// keyboard whichever field has focus.
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = (EditText) findViewById(R.id.editSaveDir);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void checkReset(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.title_activity_spshot);
		alertDialogBuilder.setMessage("標準の値に戻しますか?");
		// OK ボタンに動作をセット
		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GetParameters(true);
			}
		});
		// Cancel ボタンに動作をセット
		alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void checkCancel(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.title_activity_spshot);
		alertDialogBuilder.setMessage("今回の変更が全てキャンセルされます。終了しますか?");
		// OK ボタンに動作をセット
		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This activity's finish runs with the result still RESULT_CANCELED, so the file
				// keeps its old contents.
				finish();
			}
		});
		// Cancel ボタンに動作をセット
		alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void GetParameters(boolean init) {
		int[] mParameter = new int[SPShot.PARAMETER_SIZE];
		// Reading starts at position 2, so the check box comes from element 2 and the five numbers
		// from elements 3 to 7, in the order the fields appear below.
		int i = 2;
		String save_dir;

		save_dir = SPShot.mSScreen.GetParameters(mParameter, init);
		
        CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkDialog);
		checkBox1.setChecked((mParameter[i++] & Screen.SHOW_DIALOG_BIT) == Screen.SHOW_DIALOG_BIT);

		EditText editText1 = (EditText) findViewById(R.id.editPreviewAlpha);
		editText1.setText(String.valueOf(mParameter[i++]));
		
		EditText editText2 = (EditText) findViewById(R.id.editMultiCount);
		editText2.setText(String.valueOf(mParameter[i++]));
		
		EditText editText3 = (EditText) findViewById(R.id.editJpegQuality);
		editText3.setText(String.valueOf(mParameter[i++]));
		
		EditText editText4 = (EditText) findViewById(R.id.editStereoShift);
		editText4.setText(String.valueOf(mParameter[i++]));
		
		EditText editText5 = (EditText) findViewById(R.id.editSwingShift);
		editText5.setText(String.valueOf(mParameter[i++]));
		
		EditText editText6 = (EditText) findViewById(R.id.editSaveDir);
		editText6.setText(save_dir);

		
	}
	
	private boolean SaveParameters() {
		boolean ret_val = false;

		// The buffer always holds PARAMETER_SIZE bytes; elements 0 to 8 are filled below, the rest
		// stay 0, and the folder text follows after all of them.
		byte param[] = new byte[SPShot.PARAMETER_SIZE];
		int i = 0;

		// The save count is split big-endian into two bytes, for example 300 gives 1 and 44, so
		// only counts up to 65535 survive the round trip.
		param[i++] = (byte) (SPShot.mSScreen.mSaveCount / 256);
		param[i++] = (byte) (SPShot.mSScreen.mSaveCount % 256);
		param[i++] = (byte) SPShot.mSScreen.mCameraMode;
				
		{
			CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkDialog);
			if (checkBox1.isChecked()) {
				param[i++] = Screen.SHOW_DIALOG_BIT;
			} else {
				param[i++] = 0;	
			}
		}
		
		// A 0 from GetEditValue means the value was rejected, or -101 for the shifts, where 0 is
		// valid. Each check returns before the file is opened, so the old file stays as it was.
		// Alpha values 128-255 are stored as negative bytes, for example 200 becomes -56, so a
		// reader must mask with 0xFF.
		param[i] = GetEditValue(R.id.editPreviewAlpha, 1, 255);
		if (param[i++] == 0) return ret_val;
		
		param[i] = GetEditValue(R.id.editMultiCount, 2, 64);
		if (param[i++] == 0) return ret_val;
		
		param[i] = GetEditValue(R.id.editJpegQuality, 1, 100);
		if (param[i++] == 0) return ret_val;
		
		param[i] = GetEditValue(R.id.editStereoShift, -100, 100);
		if (param[i++] == -101) return ret_val;


		param[i] = GetEditValue(R.id.editSwingShift, -100, 100);
		if (param[i++] == -101) return ret_val;

		String save_dir;
		{
	        EditText editText6 = (EditText) findViewById(R.id.editSaveDir);
			save_dir = editText6.getText().toString();
		}

		try {
			// The file is written in one pass with the mode SPShot defines: first the fixed
			// header, then the folder text in the platform default charset with no length or
			// terminator, so its length is the file length minus the header.
			FileOutputStream ostream = openFileOutput(SPShot.file_name, SPShot.file_mode);
			try {
				ostream.write(param);
				ostream.write(save_dir.getBytes() );
			} finally {
				ostream.close();
			}
    		// Set only after close returns, so a failed write or close leaves false and the caller
    		// shows its toast.
    		ret_val = true;
		} catch (IOException e){
		}
		
		return ret_val;
	}

	/**
	 * Returns the value as a byte, or when the text is not an integer or lies outside [min, max],
	 * 0, or min - 1 for a range that holds 0.
	 */
	byte GetEditValue(int id, int min, int max) {
        // Starting below min makes empty or non-numeric text fail the range check like an
        // out-of-range number; for example, "abc" for the multi count leaves 1, which is under 2,
        // and yields 0.
        int param = min - 1;

        try {
	        EditText editText1 = (EditText) findViewById(id);
			param = Integer.parseInt(editText1.getText().toString());
		} catch (final Exception ex) {
		}
		
		if (param < min || param > max) {
			// Math.min gives 0 whenever min is 1 or more, and min - 1 only when min is 0 or less,
			// as with -100 giving -101.
			return (byte) Math.min(min - 1, 0);
		}
		
		return (byte) param;
	}
}
