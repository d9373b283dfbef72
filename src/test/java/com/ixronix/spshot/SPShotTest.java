/*
 * Drives SPShot as a user would, through the Start host: each test gets a fresh app from open(),
 * sends action strings to host.act, then checks Screen fields, the latest dialog or toast, pixels
 * drawn from the Screen, and files in the save folder. Because act idles the main looper after
 * every action, camera callbacks and the settings activity's start and result are all settled
 * before each assertion.
 */
package com.ixronix.spshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The jobs of the app, driven as a user does through the host stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SPShotTest {
	/**
	 * Touch actions for Start.act, x then y; during a capture each PREVIEW touch takes a picture.
	 */
	static final String SET = "touch 679 39", MODE = "touch 743 116", FOCUS = "touch 727 197", SHOT = "touch 727 278",
			VIEW = "touch 727 357", SAVE = "touch 727 435", PREVIEW = "touch 320 240";

	final Start host = new Start();
	SPShot app;
	Screen screen;

	@Before
	public void open() throws IOException {
		// open() also makes the preview surface and idles the looper, so the intro dialog is
		// already showing when a test begins.
		app = host.open();
		screen = app.mScreen;
	}

	private String message() {
		// Only a dialog still showing counts, so one already answered cannot satisfy a later
		// assert.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
	}

	private String field(String name) {
		// Valid only while host.define is set; Start clears it once the settings activity
		// finishes.
		return ((EditText) host.define.get().findViewById(host.id(name))).getText().toString();
	}

	private File saved(String name) {
		return new File(host.saveDir(), name);
	}

	private Bitmap drawn() {
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(b));
		return b;
	}

	@Test
	public void startShowsIntroAndPanel() {
		assertTrue(message().startsWith("撮影モードを選んで撮影ボタンを押してください。"));
		assertEquals(165, screen.mControlRect.right);
		assertEquals(540, screen.mControlRect.bottom);
		// the disable mark lies over preview and save while there are no pictures
		assertNotEquals(drawn().getPixel(650, 300), drawn().getPixel(650, 470));
	}

	@Test
	public void settingsOpenFromButtonAndMenuWithDefaults() throws IOException {
		host.act(SET);
		assertEquals("128", field("editPreviewAlpha"));
		assertEquals("8", field("editMultiCount"));
		assertEquals(host.saveDir(), field("editSaveDir"));
		// Cancel asks first; yes finishes the settings activity, and Start then drops host.define.
		host.act("click buttonCancel", "dialog yes");
		assertNull(host.define);
		host.act("menu definition");
		assertEquals("80", field("editJpegQuality"));
	}

	@Test
	public void settingsOkRejectsBadFieldAndReloadsGoodOnes() throws IOException {
		// 65 is one past the multi count's upper bound of 64, so nothing is stored and the
		// settings screen stays open.
		host.act(SET, "type editMultiCount 65", "click buttonOK");
		assertEquals("設定値の範囲が違っています", ShadowToast.getTextOfLatestToast());
		assertNotNull(host.define);
		assertFalse(app.getFileStreamPath(SPShot.file_name).exists());
		host.act("type editMultiCount 3", "type editStereoShift -30", "type editSwingShift 0", "click buttonOK");
		assertNull(host.define);
		assertTrue(app.getFileStreamPath(SPShot.file_name).exists());
		host.act(SHOT, PREVIEW);
		// The stereo shift of -30 gives a capture rectangle ending at 640 - 30 = 610 and a preview
		// starting at 30.
		assertEquals(640 - 30, screen.mCaptureRect.right);
		assertEquals(30, screen.mPreviewRect.left);
	}

	@Test
	public void resetRefillsDefaultsStoredOnlyOnOk() throws IOException {
		host.act(SET, "type editPreviewAlpha 50", "click buttonOK", SET);
		assertEquals("50", field("editPreviewAlpha"));
		host.act("click buttonReset");
		assertEquals("標準の値に戻しますか?", message());
		host.act("dialog yes");
		assertEquals("128", field("editPreviewAlpha"));
		// Cancel throws away the reset's refill, so the stored 50 comes back on reopening.
		host.act("click buttonCancel", "dialog yes", SET);
		assertEquals("50", field("editPreviewAlpha"));
	}

	@Test
	public void cancelAndBackAskThenLeaveUnchanged() throws IOException {
		host.act(SET, "type editPreviewAlpha 20");
		EditText edit = host.define.get().findViewById(R.id.editPreviewAlpha);
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
		host.act("key enter");
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals("20", field("editPreviewAlpha"));
		host.act("key back");
		assertEquals("今回の変更が全てキャンセルされます。終了しますか?", message());
		host.act("dialog no");
		assertNotNull(host.define);
		host.act("key back", "dialog yes");
		assertNull(host.define);
		// The settings file is absent because OK was never pressed in this test.
		host.act(SET, "type editPreviewAlpha 20", "click buttonCancel", "dialog yes");
		assertNull(host.define);
		assertFalse(app.getFileStreamPath(SPShot.file_name).exists());
	}

	@Test
	public void modeCyclesAndAsksToSaveFirst() throws IOException {
		host.act(MODE);
		// Modes cycle 1, 2, 3, 1: two presses from 2 land back on 1, which rules out a cycle of
		// two.
		assertEquals(2, screen.mCameraMode);
		host.act(MODE, MODE);
		assertEquals(1, screen.mCameraMode);
		// Two touches finish a stereo pair, so the mode change finds unsaved pictures; answering
		// no still advances the mode.
		host.act(SHOT, PREVIEW, PREVIEW, MODE);
		assertEquals("画像が保存されていません。\n撮影した画像をSDカードに保存しますか?", message());
		host.act("dialog no");
		assertEquals(2, screen.mCameraMode);
	}

	@Test
	public void focusClearsPressedMarkWhenDone() throws IOException {
		// FrameCamera posts focus success to the looper that Start idles, so the pressed mark is
		// already cleared here.
		host.act(FOCUS);
		assertEquals(-1, screen.mButtonNo);
	}

	@Test
	public void stereoCaptureSavesTwoShotsWithGuide() throws IOException {
		// Alpha 255 makes the guide opaque; the first touch after SHOT saves the pair's first
		// picture.
		host.act(SET, "type editPreviewAlpha 255", "click buttonOK", SHOT, PREVIEW);
		assertTrue(saved("0001.jpg").exists());
		// the guide is drawn with the alpha set on the settings screen
		assertEquals(255, Color.alpha(drawn().getPixel(320, 240)));
		assertEquals(20, screen.mCaptureRect.left);
		host.act(PREVIEW);
		assertEquals(-1, screen.mCapture);
		assertEquals(2, screen.mPictureCount);
		// The saved file keeps the SOI and APP1 markers of FrameCamera's frames.
		byte[] shot = Files.readAllBytes(saved("0002.jpg").toPath());
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1 }, Arrays.copyOf(shot, 4));
	}

	@Test
	public void swingKeepsReferenceAndShiftsBehindCameraExif() throws IOException {
		// In mode 2 the first touch keeps only a reference; the second picture is the one saved.
		host.act(MODE, SHOT, PREVIEW);
		assertFalse(saved("0001.jpg").exists());
		host.act(PREVIEW);
		byte[] shot = Files.readAllBytes(saved("0001.jpg").toPath());
		// SOI, the APP1 marker and its length fill bytes 0 to 5, so the Exif identifier starts at
		// 6.
		assertEquals("Exif", new String(shot, 6, 4));
		Bitmap b = BitmapFactory.decodeByteArray(shot, 0, shot.length);
		assertEquals(640, b.getWidth());
		// the shifted picture reaches the last column and row
		assertEquals(Color.red(b.getPixel(638, 100)), Color.red(b.getPixel(639, 100)), 24);
		assertEquals(Color.blue(b.getPixel(100, 478)), Color.blue(b.getPixel(100, 479)), 24);
		assertEquals(1, screen.mPictureCount);
	}

	@Test
	public void abortDropsCaptureThenDoesTheButton() throws IOException {
		host.act(SHOT, PREVIEW, MODE);
		assertEquals("撮影が終了していません。\n終了しますか?", message());
		// Yes to the mid-capture prompt drops the one picture taken, and the mode change still
		// happens.
		host.act("dialog yes");
		assertEquals(-1, screen.mCapture);
		assertEquals(0, screen.mPictureCount);
		assertEquals(2, screen.mCameraMode);
	}

	@Test
	public void previewPlaysFramesUntilPressedAgainOrTouchedElsewhere() throws IOException {
		host.act(SHOT, PREVIEW, PREVIEW, VIEW);
		Bitmap first = drawn();
		assertEquals(255, Color.alpha(first.getPixel(320, 240)));
		// Advancing the looper clock by a second moves playback on to another frame.
		host.act("wait 1000");
		assertFalse(first.sameAs(drawn()));
		host.act(VIEW);
		assertEquals(0, Color.alpha(drawn().getPixel(320, 240)));
		host.act(VIEW, "touch 400 100");
		assertEquals(0, Color.alpha(drawn().getPixel(320, 240)));
	}

	@Test
	public void saveWritesNextFreeMpo() throws IOException {
		// An existing empty SPS_0001.MPO is skipped, not overwritten, so the next free number is
		// used.
		assertTrue(saved("SPS_0001.MPO").createNewFile());
		host.act(SHOT, PREVIEW, PREVIEW, SAVE);
		assertEquals("撮影した画像をSDカードに保存しますか?", message());
		host.act("dialog yes");
		assertEquals(0, saved("SPS_0001.MPO").length());
		assertTrue(saved("SPS_0002.MPO").length() > saved("0001.jpg").length() + saved("0002.jpg").length());
		assertTrue(message().startsWith("画像は[SPS_0002.MPO]という名前で"));
	}

	@Test
	public void mpoIndexesEveryPicture() throws IOException {
		// Two MODE presses select mode 3, where nine touches take nine pictures.
		host.act(SET, "type editMultiCount 9", "click buttonOK", MODE, MODE, SHOT);
		for (int i = 0; i < 9; i++) host.act(PREVIEW);
		host.act(SAVE, "dialog yes");
		byte[] mpo = Files.readAllBytes(saved("SPS_0001.MPO").toPath());
		// header is the offset just past the MPF identifier; offsets in the index count from it.
		int header = new String(mpo, "ISO-8859-1").indexOf("MPF\0") + 4;
		// the APP2 segment's length leads to the next marker
		assertEquals((byte) 0xff, mpo[header - 6 + ((mpo[header - 6] & 0xff) << 8 | mpo[header - 5] & 0xff)]);
		// Read little-endian: with an 8-byte header, header + 8 holds the entry count, and 12-byte
		// entries (tag, type, count, value) start at header + 10; the second entry's value is the
		// image count.
		ByteBuffer mp = ByteBuffer.wrap(mpo).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(3, mp.getShort(header + 8));
		assertEquals(9, mp.getInt(header + 10 + 12 + 8));
		// The third entry is the picture list: its count holds the list's byte size, 16 per
		// picture, and its value the list's offset.
		int entries = header + mp.getInt(header + 10 + 24 + 8);
		assertEquals(9 * 16, mp.getInt(header + 10 + 24 + 4));
		for (int i = 0; i < 9; i++) {
			// Each record holds attribute, size, then offset; the first picture's offset of 0
			// means the file start, and the others count from header.
			int size = mp.getInt(entries + i * 16 + 4), start = i == 0 ? 0 : header + mp.getInt(entries + i * 16 + 8);
			assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, Arrays.copyOfRange(mpo, start, start + 2));
			assertTrue(start + size <= mpo.length);
		}
	}

	@Test
	public void exitAsksDuringCaptureAndWithUnsavedPictures() throws IOException {
		host.act(SHOT, PREVIEW, "key back");
		assertEquals("撮影が終了していません。\n終了しますか?", message());
		// After no, one more touch completes the pair, so the next back asks about saving instead.
		host.act("dialog no", PREVIEW, "key back");
		assertFalse(app.isFinishing());
		assertEquals("画像が保存されていません。\n撮影した画像をSDカードに保存しますか?", message());
		host.act("dialog no");
		assertTrue(app.isFinishing());
		assertNull(host.main);
	}

	@Test
	public void restartKeepsCountModeAndSettings() throws IOException {
		screen.mSaveCount = 300;
		host.act(MODE, SET, "type editPreviewAlpha 200", "type editStereoShift -100", "type editSwingShift -7", "click buttonOK");
		assertEquals(300, screen.mSaveCount);
		// restart closes and reopens SPShot, so these values survive only through what it stored.
		host.act("restart");
		screen = host.main.get().mScreen;
		assertEquals(300, screen.mSaveCount);
		assertEquals(2, screen.mCameraMode);
		// The first eight slots are save count, mode, a slot left at 1, alpha, multi count, JPEG
		// quality, stereo shift and swing shift.
		int[] work = new int[SPShot.PARAMETER_SIZE];
		screen.GetParameters(work, false);
		assertArrayEquals(new int[] { 300, 2, 1, 200, 8, 80, -100, -7 }, Arrays.copyOf(work, 8));
	}

	@Test
	public void editValuesKeepTheirBounds() throws IOException {
		host.act(SET);
		DefineParamActivity define = host.define.get();
		// Typed text and the expected result for bounds 2 to 64: both ends pass, and one past
		// either end gives 0.
		int[][] cases = { { 2, 2 }, { 64, 64 }, { 1, 0 }, { 65, 0 } };
		for (int[] c : cases) {
			host.act("type editMultiCount " + c[0]);
			assertEquals(c[1], define.GetEditValue(R.id.editMultiCount, 2, 64));
		}
		// Non-numbers give 0 for multi count but -101, one below -100, for swing shift.
		host.act("type editMultiCount x", "type editSwingShift x");
		assertEquals(0, define.GetEditValue(R.id.editMultiCount, 2, 64));
		assertEquals(-101, define.GetEditValue(R.id.editSwingShift, -100, 100));
	}
}
