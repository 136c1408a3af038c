// Stand-in for the CWAC-Cam2 camera screen, which no registry serves: there is no camera, so the
// "picture taken" is the file named by the system property camera.standin.picture, copied to the
// requested output Uri (RESULT_OK with that Uri); without such a file the screen answers
// RESULT_CANCELED.
package com.commonsware.cwac.cam2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {

    private static final String EXTRA_CONFIRM = "cwac_cam2_confirm";
    private static final String PICTURE_PROPERTY = "camera.standin.picture";

    private static final String TAG = "CameraActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String picturePath = System.getProperty(PICTURE_PROPERTY);
        File picture = picturePath == null ? null : new File(picturePath);

        if (output != null && picture != null && picture.isFile()) {
            try {
                copy(picture, output);
                setResult(RESULT_OK, new Intent().setData(output));
            } catch (IOException e) {
                Log.w(TAG, "cannot write the picture to " + output, e);
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void copy(File picture, Uri output) throws IOException {
        InputStream in = new FileInputStream(picture);
        try {
            OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath())
                    : getContentResolver().openOutputStream(output);
            if (out == null) {
                throw new IOException("no stream for " + output);
            }
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static class IntentBuilder {

        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, CameraActivity.class);
        }

        /**
         * The picture is returned without a review step.
         */
        public IntentBuilder skipConfirm() {
            // onCreate in this stub never reads this extra and shows no review screen in any case.
            // In CWAC-Cam2 the extra skips the confirmation screen that otherwise follows a
            // capture.
            mIntent.putExtra(EXTRA_CONFIRM, false);
            return this;
        }

        public IntentBuilder to(Uri output) {
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
