package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixnezo.annotation.ViewInject;
import com.ixnezo.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Bar code scanner, started for a result: decodes a bar code from the camera's preview frame and
 * returns its text as the String extra "RESULT" (RESULT_OK). A frame without one says so and the
 * screen stays; leaving it returns nothing.
 */
public class CaptureActivity extends BaseActivity implements CameraManager.PreviewCallback {
	@ViewInject(R.id.txt_capture_tip)
	private TextView txt_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_capture);
		setTitle(getString(R.string.scan_bar_code));
		// The camera delivers its frames after the screen is up.
		new Handler().post(new Runnable() {
			public void run() {
				if (!CameraManager.requestPreviewFrame(CaptureActivity.this)) {
					txt_tip.setText(getString(R.string.scan_faild));
				}
			}
		});
	}

	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			Intent intent = new Intent();
			intent.putExtra("RESULT", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			txt_tip.setText(getString(R.string.scan_faild));
		}
	}
}
