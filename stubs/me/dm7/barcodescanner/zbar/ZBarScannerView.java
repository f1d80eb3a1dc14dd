// Stand-in for ZBar's scanner view: the served one loads Android-only native libraries. It opens
// the camera and decodes each preview frame with ZXing until one holds a code.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback {
    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private Camera camera;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame))).getText();
            if (resultHandler != null) {
                resultHandler.handleResult(new Result(text));
            }
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one
        }
    }
}
