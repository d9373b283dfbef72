/*
 * Stand-in for the phone's camera, a device: a Robolectric shadow of android.hardware.Camera,
 * registered for every run and test in robolectric.properties. takePicture hands the jpeg callback
 * real JPEG frames (SOI, then the camera's Exif APP1), taken in turn from the folder that the
 * system property "frames" names (stubs/frames by default); autoFocus reports success. Both
 * answer on the main looper, as the camera's event handler does.
 */
package com.ixronix.spshot;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

@Implements(Camera.class)
public class FrameCamera extends ShadowCamera {
	private static int next = 0;
	@RealObject private Camera camera;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// Always reports success, where Android's Camera reports the device's real focus outcome.
		handler.post(() -> callback.onAutoFocus(true, camera));
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		File[] frames = new File(System.getProperty("frames", "stubs/frames")).listFiles((dir, name) -> name.endsWith(".jpg"));
		Arrays.sort(frames);
		byte[] data;
		try {
			data = Files.readAllBytes(frames[next++ % frames.length].toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		handler.post(() -> jpeg.onPictureTaken(data, camera));
	}
}
