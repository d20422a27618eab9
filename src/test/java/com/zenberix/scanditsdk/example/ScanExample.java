/*
 * Runs the whole engine once on Robolectric over a still picture. It fakes one back camera, builds
 * an activity with a SurfaceView, initializes the shared EngineThread with every symbology enabled
 * and starts scanning. It then turns the picture into one NV21 frame and pushes it through the
 * camera's preview callback. Each idle on the engine's looper runs the queued work, so it must
 * follow the calls whose effects the next step reads.
 */
package com.zenberix.scanditsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.scandit.base.camera.SbCamera;
import com.scandit.base.camera.SbDeviceProfile;
import com.zenberix.scanditsdk.ScanditSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOnScanListener;
import com.zenberix.scanditsdk.internal.Code;
import com.zenberix.scanditsdk.internal.EngineSetupParams;
import com.zenberix.scanditsdk.internal.EngineThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Plays an app and a phone whose camera sees one picture:
 * mvn -B test -Dtest=ScanExample -Dimage=<picture file>
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
	@Test
	public void scanPicture() throws Exception {
		String path = System.getProperty("image");
		BufferedImage image = null;
		try {
			image = ImageIO.read(new File(path));
		} catch (Exception e) {
			// Said below.
		}
		if (image == null) {
			System.out.println("Give a readable picture file with -Dimage=<picture file>");
			return;
		}

		// The phone: one back camera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0, the only camera the phone reports.
		ShadowCamera.addCameraInfo(0, info);

		// The app.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SurfaceView preview = new SurfaceView(activity);
		activity.setContentView(preview);

		EngineThread engine = EngineThread.getInstance();
		engine.setup(activity);
		EngineSetupParams params = new EngineSetupParams();
		params.deviceProfile = new SbDeviceProfile();
		params.scanSettings = new ScanditSDKScanSettings();
		for (ScanditSDK.Symbology symbology : ScanditSDK.Symbology.values()) {
			params.scanSettings.setSymbologyEnabled(symbology, true);
		}
		params.workingDirectory = activity.getFilesDir().getPath();
		params.packageName = activity.getPackageName();
		engine.initialize(params);

		List<String> found = new ArrayList<String>();
		ScanditSDKOnScanListener listener = session -> {
			for (Code code : session.getNewlyDecodedCodes()) {
				found.add(code.getSymbology() + " " + code.getData());
			}
		};
		engine.addOnScanListenerAsync(listener);
		engine.setPreviewSurfaceAsync(preview.getHolder());
		engine.startScanningAsync();
		// Running the queued jobs opens the camera, so the preview size read below is known.
		shadowOf(engine.getLooper()).idle();

		// The camera sees the picture, scaled to its preview size, as one NV21 frame.
		SbCamera camera = engine.getCamera();
		int width = camera.getPreviewWidth();
		int height = camera.getPreviewHeight();
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Nearest-neighbour sampling with the multiplication done first: a picture 1280
				// wide on a 640-wide preview samples column 200 for x = 100.
				int rgb = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
				// The usual 0.299, 0.587 and 0.114 luma weights in thousandths; pure white gives
				// (299 + 587 + 114) * 255 / 1000 = 255.
				int luminance = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
				frame[y * width + x] = (byte) luminance;
			}
		}
		// Chroma of 128 means no colour, so the frame is the picture in grey.
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// Reflection reaches SbCamera's private camera, so the frame arrives through the same
		// callback a phone would use.
		Camera phoneCamera = ReflectionHelpers.getField(camera, "mCamera");
		shadowOf(phoneCamera).invokePreviewCallback(frame);
		// Lets the engine process the frame before the found codes are printed.
		shadowOf(engine.getLooper()).idle();

		System.out.println(found.isEmpty() ? "no code found" : String.join("\n", found));
		engine.stopScanningAsync();
		shadowOf(engine.getLooper()).idle();
	}
}
