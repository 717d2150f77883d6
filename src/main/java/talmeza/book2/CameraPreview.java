/*
 * Puts a camera's live preview on this surface view: the constructor registers the view as its own
 * holder callback, so the surface lifecycle drives the camera. Creation binds the preview display,
 * and every size or format change restarts the preview in portrait with the frame callback and one
 * autofocus request. The camera object belongs to the caller that passed it in.
 */
package talmeza.book2;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Shows the camera's preview, hands its frames to the preview callback and keeps focusing. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before the orientation and display are reset, then started again
		// on the new holder.
		mCamera.stopPreview();
		try {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			// Focus is asked for once per restart, after startPreview, because autoFocus needs a
			// running preview.
			mCamera.autoFocus(autoFocusCallback);
		} catch (IOException e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
