/*
 * Runs a full-screen camera viewfinder that watches a marked spot of the picture for a change in
 * colour: the legacy Camera preview fills a TextureView, and one to three outlined circles mark
 * the spot. Holding the side buttons zooms by scaling the TextureView transform, and the centre
 * button starts a watch in which countdownRunnable calls checkColor every colorSampleInterval
 * milliseconds, vibrating when a sample in the hue band 90..187 is much lighter than the first
 * one. The camera opens in onSurfaceTextureAvailable and is released in onPause through
 * onSurfaceTextureDestroyed, with its parameters cached in a static field so a restarted activity
 * reuses them. Most watch and zoom state is static and shared by the listeners, runnables and
 * lifecycle methods, which reset it on resume, pause, stop and configuration changes. A spinner
 * menu switches the circle count, tutorial text and display rotation, and a picture button merges
 * the latest preview frame with the on-screen layout into a JPEG.
 */
package com.briveria.trafficlight;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AudienceNetworkAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the TextureView surface callbacks itself, and doFirstInit registers it as the
 * listener only once camera permission is held, so without permission the surface callbacks are
 * not wired up.
 */
public class TrafficLightActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    /**
     * Set to this activity in doFirstInit and used for shared preferences and resources.
     */
    private Context context;
    /**
     * Open only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed and null
     * otherwise, which checkColor, focusAtTouch and zoomRunnable test before use.
     */
    private Camera camera;
    /**
     * Preview size picked by chooseOptimalSize; captureFrameBitmap needs it to read previewData as
     * a YUV image.
     */
    private Camera.Size previewSize;
    /**
     * Latest raw preview frame, replaced by the preview callback on each frame; checkColor only
     * checks that it is non-null, while captureFrameBitmap decodes it.
     */
    private byte[] previewData;

    private TextureView textureView;
    private Spinner modeSpinner;

    TextView tutorialTitle, tutorialText;

    /**
     * Holds the last frame decoded by captureFrameBitmap, which returns it even when a later
     * decode fails with an IOException.
     */
    private Bitmap previewBitmap;

    /**
     * True once camera permission is known to be granted; the surface callbacks leave the camera
     * alone while it is false.
     */
    private boolean hasPermission = false;
    /**
     * Request code for the camera permission dialog, matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar so the preview and its overlay take the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_traffic_light);

        // The ads SDK is initialised before Ads.showInterstitial runs with this activity.
        AudienceNetworkAds.initialize(this);
        Container.overallCtx = this;

        Ads.showInterstitial(this);

        // All view lookups and listeners are set up in doFirstInit, after setContentView has
        // inflated the layout.
        doFirstInit();
    }

    private void doFirstInit() {
        context = this;

        // The stored ROTATE flag becomes CouHandling.rotate of 0 or 180, which is added to 90
        // whenever the camera display orientation is set, giving 90 or 270.
        SharedPreferences sharedPref = context.getSharedPreferences("ROTATE", Context.MODE_PRIVATE);
        int onoff = sharedPref.getInt("ROTATE", 0);
        if (onoff == 0) {
            CouHandling.rotate = 0;
        } else {
            CouHandling.rotate = 180;
        }

        // Before API 23 permissions are granted at install, so the listener is attached at once;
        // from 23 on, a missing grant starts a request and the listener stays unattached until
        // onRequestPermissionsResult restarts the activity.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    textureView = findViewById(R.id.sface);
                    textureView.setSurfaceTextureListener(this);
                    hasPermission = true;
                }
            }
        } else {
            textureView = findViewById(R.id.sface);
            textureView.setSurfaceTextureListener(this);
            hasPermission = true;
        }

        // Looked up again here because the request branch above leaves textureView unset, and the
        // touch listener must be attached in every case.
        textureView = findViewById(R.id.sface);
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus runs once per touch, on the first finger down; returning true keeps the
                // rest of the gesture with this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    focusAtTouch(event);
                }
                return true;
            }
        });

        // The side and centre buttons use raw touch listeners rather than clicks, since zooming
        // lasts as long as the finger stays down and the watch toggles on press and acts on
        // release.
        zoomInButton = findViewById(R.id.but_p);
        zoomInButton.setOnTouchListener(zoomInTouchListener);

        zoomOutButton = findViewById(R.id.but_m);
        zoomOutButton.setOnTouchListener(zoomOutTouchListener);

        colorButton = findViewById(R.id.but_mi);
        colorButton.setOnTouchListener(colorTouchListener);

        zoomText = findViewById(R.id.tZo);

        light1Circle = findViewById(R.id.p_cic);
        light2Circle = findViewById(R.id.p_cic1);
        light3Circle = findViewById(R.id.p_cic2);

        ((GradientDrawable) light1Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorYlv));
        ((GradientDrawable) light2Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorGfv));
        ((GradientDrawable) light3Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorRlv));

        // The bar counts sampling ticks: (1000 / 200) * 40 = 200 ticks at 200 ms each, so a watch
        // times out after about 40 seconds.
        progressBar = findViewById(R.id.pbar);
        progressBar.setMax((1000 / colorSampleInterval) * 40);
        progressBar.setProgress(0);

        tutorialTitle = findViewById(R.id.t3);
        tutorialText = findViewById(R.id.t3a);

        // setupModeSpinner needs modeSpinner and the tutorial views assigned first, as its
        // listener uses them.
        modeSpinner = findViewById(R.id.s1);
        setupModeSpinner();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Averages the red, green and blue channels over the bitmap, counting only pixels whose packed
     * value is not 0, so fully transparent black pixels do not pull the average down. For example,
     * four pixels of which one is 0 and three are pure red (255, 0, 0) give {255, 0, 0}, dividing
     * by 3 rather than 4.
     */
    public static int[] calculateAverageRgb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int rsum = 0;
        int gsum = 0;
        int bsum = 0;
        int totalPixels = width * height;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel != 0) {
                    rsum += Color.red(pixel);
                    gsum += Color.green(pixel);
                    bsum += Color.blue(pixel);
                } else {
                    totalPixels--;
                }
            }
        }

        // Integer division truncates each average, e.g. a red sum of 500 over 3 pixels gives 166.
        int avgRed = rsum / totalPixels;
        int avgGreen = gsum / totalPixels;
        int avgBlue = bsum / totalPixels;

        return new int[]{avgRed, avgGreen, avgBlue};
    }

    // Samples the watched light circle and compares it against the first sample taken.
    public void checkColor() {
        if (camera == null)
            return;
        if (previewData == null)
            return;
        try {
            int circleWidth = 0, circleHeight = 0;
            int[] loc = new int[2];
            // With three circles the middle one is watched; with two or one circle the first one
            // is.
            if (lightCount == 3) {
                light2Circle.getLocationOnScreen(loc);
                circleWidth = light2Circle.getWidth() / 4;
                circleHeight = light2Circle.getHeight() / 4;
            } else if (lightCount == 2) {
                light1Circle.getLocationOnScreen(loc);
                circleWidth = light1Circle.getWidth() / 4;
                circleHeight = light1Circle.getHeight() / 4;
            } else if (lightCount == 1) {
                light1Circle.getLocationOnScreen(loc);
                circleWidth = light1Circle.getWidth() / 4;
                circleHeight = light1Circle.getHeight() / 4;
            }

            // Positions and sizes are divided by 4 to match the quarter-scale bitmap built below,
            // so the averaging loop covers a sixteenth of the pixels.
            int circleX=loc[0] / 4;
            int circleY=loc[1] / 4;

            // The centre region matching the zoom is cut out of the view bitmap; with zoomScaleX
            // 1.5 and a 1080-wide bitmap, cropWidth is 720 and x is 180.
            Bitmap viewBitmap = textureView.getBitmap();
            float cropWidth=viewBitmap.getWidth()/zoomScaleX;
            float cropHeight=viewBitmap.getHeight()/zoomScaleY;
            float x = (viewBitmap.getWidth()-cropWidth)/2;
            float y = (viewBitmap.getHeight()-cropHeight)/2;
            viewBitmap = Bitmap.createBitmap(viewBitmap, (int) x, (int) y, (int) cropWidth, (int) cropHeight);
            
            // The crop is then scaled to a quarter of the view size, e.g. a 1080 by 1920 view
            // gives 270 by 480, the space the divided circle coordinates refer to.
            viewBitmap = Bitmap.createScaledBitmap(viewBitmap, textureView.getWidth() / 4, textureView.getHeight() / 4, true);

            // The sample box starts at the circle's quarter-scale left edge and at 0.9 of its
            // quarter-scale top; a box reaching past the bitmap makes createBitmap throw, and the
            // outer catch skips this tick.
            Bitmap circleBitmap = Bitmap.createBitmap(viewBitmap, circleX, (int)(circleY * 0.9), circleWidth, circleHeight);

            int[] rgb = calculateAverageRgb(circleBitmap);

            // The first sample of a watch sets the baseline colour, hue and lightness that later
            // samples are compared against.
            if (firstColorSample) {
                firstColorSample = false;
                startColors[0] = rgb[0];
                startColors[1] = rgb[1];
                startColors[2] = rgb[2];
                startHue = getHue(startColors[0], startColors[1], startColors[2]);
                startLightness = getLightness(startColors[0], startColors[1], startColors[2]);
                // A baseline outside the hue band 90..187 with lightness above 170 ends the watch
                // at once with an error message; pure white (255, 255, 255) has hue 0 and
                // lightness 255, so it ends here.
                if (startHue < 90 || startHue > 187) {
                    if (startLightness > 170) {
                        zoomText.setText(getResources().getString(R.string.app_erxx));
                        zoomText.setTextColor(getResources().getColor(R.color.colorYlv));

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        colorButton.setImageResource(R.drawable.button_center);

                        countdownRunning = false;
                        colorRunning = false;
                        firstColorSample = true;
                        colorHandler.removeCallbacks(countdownRunnable);
                    }
                }
            } else {
                // Later samples end the watch only when their hue is within 90..187 and their
                // lightness exceeds 1.3 times the baseline; with a baseline lightness of 100, a
                // sample needs more than 130.
                float hue = getHue(rgb[0], rgb[1], rgb[2]);
                float lightness = getLightness(rgb[0], rgb[1], rgb[2]);
                if (hue >= 90 && hue <= 187) {
                    if (lightness > startLightness * 1.3) {
                        // The 400 ms vibration and message report the change, then the same reset
                        // as a timeout follows, so the next press takes a fresh baseline.
                        vibrator.vibrate(400);
                        zoomText.setText(getResources().getString(R.string.app_pstax));
                        zoomText.setTextColor(getResources().getColor(R.color.colorGfv));

                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        colorButton.setImageResource(R.drawable.button_center);

                        countdownRunning = false;
                        colorRunning = false;
                        firstColorSample = true;
                        colorHandler.removeCallbacks(countdownRunnable);
                    }
                }
            }

            // Only the small sample box is recycled here; the intermediate view bitmaps are not.
            try {
                if ((circleBitmap != null) && !circleBitmap.isRecycled()) {
                    circleBitmap.recycle();
                    circleBitmap = null;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lightness as in HSL, the midpoint of the largest and smallest channel on a 0..255 scale; (0,
     * 200, 100) gives (0 + 200) / 2 = 100.
     */
    public float getLightness(int r, int g, int b) {
        float min = Math.min(Math.min(r, g), b);
        float max = Math.max(Math.max(r, g), b);

        return (min + max) / 2;
    }

    /**
     * Hue in whole degrees by the usual HSL sector formula, with grey (all channels equal)
     * reported as 0. For (0, 200, 100) green is largest, so hue = 2 + (100 - 0) / 200 = 2.5
     * sectors, and times 60 gives 150.
     */
    public int getHue(int r, int g, int b) {
        float min = Math.min(Math.min(r, g), b);
        float max = Math.max(Math.max(r, g), b);

        if (min == max) {
            return 0;
        }

        float hue = 0f;
        if (max == r) {
            // The int difference is divided by a float, so the division keeps its fraction.
            hue = (g - b) / (max - min);

        } else if (max == g) {
            hue = 2f + (b - r) / (max - min);

        } else {
            hue = 4f + (r - g) / (max - min);
        }

        hue = hue * 60;
        // Red-dominant colours with blue above green give a negative value, which is wrapped into
        // the positive range, e.g. -30 becomes 330.
        if (hue < 0) hue = hue + 360;

        return Math.round(hue);
    }

    /**
     * Side of the square focus area in the camera's -1000..1000 coordinate space.
     */
    private static final int FOCUS_AREA_SIZE = 300;

    /**
     * Sets a single focus area around the touch point and runs autofocus; on cameras reporting no
     * metering areas it only runs autofocus. Any failure is ignored.
     */
    private void focusAtTouch(MotionEvent event) {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    Rect rect = getFocusRect(event.getX(), event.getY());
                    if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    // 800 is the area weight, inside the camera API's allowed 1..1000 range.
                    meteringAreas.add(new Camera.Area(rect, 800));
                    parameters.setFocusAreas(meteringAreas);
                    camera.setParameters(parameters);
                    // autoFocusCallback does nothing, so the outcome of focusing is not acted on.
                    camera.autoFocus(autoFocusCallback);
                } else {
                    camera.autoFocus(autoFocusCallback);
                }
            }
        } catch (Exception e) {
        }
    }

    // Maps a touch point to the camera's -1000..1000 focus area coordinates.
    private Rect getFocusRect(float x, float y) {
        // The touch x over the view width is mapped onto -1000..1000; a touch at x 540 on a
        // 1080-wide view gives 0, which clampFocusCoord moves to -150 for a rect from -150 to 150.
        int areaX = Float.valueOf((x / textureView.getWidth()) * 2000 - 1000).intValue();
        int areaY = Float.valueOf((y / textureView.getHeight()) * 2000 - 1000).intValue();
        int sx = clampFocusCoord(areaX, FOCUS_AREA_SIZE);
        int sy = clampFocusCoord(areaY, FOCUS_AREA_SIZE);
        return new Rect(sx, sy, sx + FOCUS_AREA_SIZE, sy + FOCUS_AREA_SIZE);
    }

    /**
     * Shifts a centre coordinate to the top-left of a square of focusAreaSize. A centre within
     * half a size of 1000 is pinned so the square ends at 1000 (700 for size 300), and one within
     * half a size of -1000 is pinned to -850 for size 300.
     */
    private int clampFocusCoord(int coordinate, int focusAreaSize) {
        int coord = Math.abs(coordinate);
        if (coord + (focusAreaSize / 2) > 1000) {
            if (coordinate > 0) {
                coordinate = 1000 - focusAreaSize;
            } else {
                coordinate = -1000 + (focusAreaSize / 2);
            }
        } else {
            // Away from the edges the centre just moves back half a size, e.g. 400 becomes 250 for
            // size 300.
            coordinate -= (focusAreaSize / 2);
        }
        return coordinate;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a camera grant the activity is finished and started again, so doFirstInit runs with
        // the permission held and attaches the surface listener; a denial leaves the screen
        // without a camera.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                finish();
                startActivity(getIntent());
            }
        } else if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePicture();
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Pending zoom and countdown runs are removed from the static handlers before the
            // process is ended.
            if (zoomRunning) {
                zoomHandler.removeCallbacks(zoomRunnable);
            }
            colorHandler.removeCallbacks(countdownRunnable);
            // Leaving kills the process, so all static state here (zoom, watch flags,
            // exitDialogShown, cached camera parameters) starts fresh on the next launch.
            moveTaskToBack(true);
            Process.killProcess(Process.myPid());
            System.exit(1);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Container.doHC is called only when Container.hc is non-empty and the recorded last
            // activity differs from this one, so repeated resumes of this screen call it once;
            // errors are ignored.
            if (!Container.hc.equals("") && !Container.lastActivity.equals(this.getClass().getSimpleName())) {
                Container.lastActivity = this.getClass().getSimpleName();
                Container.doHC(Container.lastActivity);
            }
        } catch (Exception e) {
        }
        // A stored TUT ONOFF of 1, set through the menu, keeps the tutorial text hidden.
        SharedPreferences sharedPref = context.getSharedPreferences("TUT", Context.MODE_PRIVATE);
        int onoff = sharedPref.getInt("ONOFF", 0);
        if (onoff == 1) {
            tutorialTitle.setVisibility(View.GONE);
            tutorialText.setVisibility(View.GONE);
        }

        // Each resume returns to the three-circle mode and its outline colours, whatever mode was
        // picked before.
        lightCount = 3;
        light2Circle.setVisibility(View.VISIBLE);
        light3Circle.setVisibility(View.VISIBLE);
        ((GradientDrawable) light1Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorYlv));
        ((GradientDrawable) light2Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorGfv));
        ((GradientDrawable) light3Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorRlv));

        // All watch and zoom flags are cleared here, since they are static and can hold values
        // from before the pause or from an earlier instance.
        startColors = new int[3];
        firstColorSample = true;
        colorPressed = false;
        zoomOutPressed = false;
        zoomInPressed = false;
        colorRunning = false;
        countdownRunning = false;
        zoomSteps = 0;
        zoomScaleX = 1;
        zoomScaleY = 1;

        // With scale 1 the matrix is the identity whatever the pivot, so this removes any zoom
        // left on the view; in landscape the pivot uses swapped view dimensions.
        int pivotX0 = textureView.getWidth() / 2;
        int pivotY0 = textureView.getHeight() / 2;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pivotX0 = textureView.getHeight() / 2;
            pivotY0 = textureView.getWidth() / 2;
        }
        Matrix matrix0 = new Matrix();
        matrix0.setScale(zoomScaleX, zoomScaleY, pivotX0, pivotY0);
        textureView.setTransform(matrix0);
        // The camera released in onPause opens again on the surface that outlived the pause.
        if (camera == null && textureView.isAvailable()) {
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing previewConfigured makes the next camera open choose the preview size again.
        previewConfigured = false;
        // The zoom chain is stopped and any watch cancelled before the camera is released, since
        // zoomRunnable and checkColor both work on the camera preview.
        if (zoomRunning) {
            zoomHandler.removeCallbacks(zoomRunnable);
        }
        countdownRunning = false;
        colorRunning = false;
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        zoomText.setText("");
        zoomText.setVisibility(View.INVISIBLE);
        colorButton.setImageResource(R.drawable.button_center);
        colorHandler.removeCallbacks(countdownRunnable);
        // The surface stays alive in the background, so the camera is released here for other apps.
        onSurfaceTextureDestroyed(textureView.getSurfaceTexture());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the pause reset without releasing the camera, which onPause has already done.
        previewConfigured = false;
        if (zoomRunning) {
            zoomHandler.removeCallbacks(zoomRunnable);
        }
        countdownRunning = false;
        colorRunning = false;
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        zoomText.setText("");
        zoomText.setVisibility(View.INVISIBLE);
        colorButton.setImageResource(R.drawable.button_center);
        colorHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * The dialog cannot be cancelled, and OK kills the process. Callers set exitDialogShown before
     * showing it, which keeps a second dialog from opening.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info1msg));
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
                Process.killProcess(Process.myPid());
                System.exit(1);
                exitDialogShown = false;
            }
        }).show();
    }

    /**
     * Shown instead of the rate flow once OPENTIMES is 1; OK only dismisses it, and it can be
     * cancelled.
     */
    public void showRateThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_info1title));
        builder.setMessage(getString(R.string.app_info3msg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Holding the zoom-in button grows the preview every 30 ms until release. A press is ignored
     * while zoom-out or the centre button is held, and an accepted press stops any running watch.
     */
    private View.OnTouchListener zoomInTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view still gets the event for its own pressed-state handling; returning true
            // keeps this listener receiving the ACTION_UP that ends the zoom.
            v.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (zoomInPressed) {
                    zoomInButton.setImageResource(R.drawable.button_right);
                    zoomHandler.removeCallbacks(zoomRunnable);
                    zoomRunning = false;
                    zoomInPressed = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!zoomOutPressed && !colorPressed) {
                    zoomInPressed = true;
                    zoomText.setText("");
                    zoomText.setVisibility(View.INVISIBLE);
                    colorButton.setImageResource(R.drawable.button_center);

                    zoomInButton.setImageResource(R.drawable.button_right_p);
                    zoomIn = true;
                    // The first step runs after 1 ms, and zoomRunnable reposts itself until the
                    // ACTION_UP removes it.
                    zoomHandler.postDelayed(zoomRunnable, 1);
                    zoomRunning = true;

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    countdownRunning = false;
                    colorHandler.removeCallbacks(countdownRunnable);
                    colorRunning = false;
                }
            }
            return true;
        }
    };

    /**
     * Mirrors the zoom-in listener with zoomIn false, so zoomRunnable shrinks the preview but not
     * below scale 1.
     */
    private View.OnTouchListener zoomOutTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (zoomOutPressed) {
                    zoomOutButton.setImageResource(R.drawable.button_left);
                    zoomHandler.removeCallbacks(zoomRunnable);
                    zoomRunning = false;
                    zoomOutPressed = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!zoomInPressed && !colorPressed) {
                    zoomOutPressed = true;
                    zoomText.setText("");
                    zoomText.setVisibility(View.INVISIBLE);
                    colorButton.setImageResource(R.drawable.button_center);

                    zoomOutButton.setImageResource(R.drawable.button_left_p);
                    zoomIn = false;
                    zoomHandler.postDelayed(zoomRunnable, 1);
                    zoomRunning = true;

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    countdownRunning = false;
                    colorHandler.removeCallbacks(countdownRunnable);
                    colorRunning = false;
                }
            }
            return true;
        }
    };

    /**
     * The centre button toggles the watch: each press flips colorRunning, and the release acts on
     * the new value, starting the countdown when it is true and cancelling the watch when it is
     * false.
     */
    private View.OnTouchListener colorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (colorPressed) {
                    if (colorRunning) {
                        countdownRunning = true;
                        // Each new watch takes a fresh baseline on its first tick.
                        firstColorSample = true;
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                        zoomText.setVisibility(View.VISIBLE);
                        colorButton.setImageResource(R.drawable.button_center_p);
                        zoomText.setText(getResources().getString(R.string.app_psta));
                        zoomText.setTextColor(getResources().getColor(R.color.colorWhite));
                        colorHandler.postDelayed(countdownRunnable, 1);
                    } else {
                        zoomText.setText("");
                        zoomText.setVisibility(View.INVISIBLE);
                        colorButton.setImageResource(R.drawable.button_center);
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        countdownRunning = false;
                        colorHandler.removeCallbacks(countdownRunnable);
                    }
                    colorPressed = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Presses during a zoom are ignored, which also leaves colorPressed false so the
                // matching release does nothing.
                if (!zoomInPressed && !zoomOutPressed) {
                    colorPressed = true;
                    if (colorRunning) {
                        colorRunning = false;
                    } else {
                        colorRunning = true;
                    }
                }
            }
            return true;
        }
    };

    /**
     * Steps the zoom by 0.1 per tick every 30 ms; ten zoom-in ticks take the scale from 1.0 to
     * 2.0. Zoom out stops changing at zoomSteps 0, so the scale does not go below the starting
     * value, yet the runnable keeps reposting until the button is released.
     */
    private final Runnable zoomRunnable = new Runnable() {
        public void run() {
            boolean atMinimum = false;
            // With no open camera the chain ends without reposting.
            if (camera != null) {
                if (zoomIn) {
                    zoomSteps++;
                    zoomScaleX += 0.1;
                    zoomScaleY += 0.1;
                } else {
                    if (zoomSteps > 0) {
                        zoomSteps--;
                        zoomScaleX -= 0.1;
                        zoomScaleY -= 0.1;
                    } else {
                        atMinimum = true;
                    }
                }

                if (!atMinimum) {
                    int pivotX = textureView.getWidth() / 2;
                    int pivotY = textureView.getHeight() / 2;
                    Matrix matrix = new Matrix();
                    matrix.setScale(zoomScaleX, zoomScaleY, pivotX, pivotY);
                    textureView.setTransform(matrix);
                    // skipStopPreview tells the next onSurfaceTextureAvailable not to stop a
                    // running preview before restarting it.
                    skipStopPreview = true;
                }

                zoomHandler.postDelayed(this, 30);
            }
        }
    };

    /**
     * One tick of a watch: advances the progress bar by one, samples the circle, and ends the
     * watch with a timeout message once the bar reaches its maximum of 200 ticks.
     */
    private final Runnable countdownRunnable = new Runnable() {
        public void run() {
            if (countdownRunning) {
                progressBar.setProgress(progressBar.getProgress() + 1);
                checkColor();
                if (progressBar.getProgress() >= progressBar.getMax()) {
                    zoomText.setText(getResources().getString(R.string.app_erx));
                    zoomText.setTextColor(getResources().getColor(R.color.colorYlv));

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    colorButton.setImageResource(R.drawable.button_center);

                    countdownRunning = false;
                    colorRunning = false;
                    firstColorSample = true;
                    colorHandler.removeCallbacks(countdownRunnable);
                }
                // Reposting after the removeCallbacks above still queues one more run. That run
                // sees countdownRunning false and ends the chain, and the same happens when
                // checkColor ends a watch.
                colorHandler.postDelayed(this, colorSampleInterval);
            }
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The permission check matters because onResume calls this method directly whenever the
        // surface is available, even when doFirstInit never registered the listener.
        if (hasPermission) {
            try {
                // Camera.open without an id opens the first back-facing camera and returns null
                // when the device has none.
                camera = Camera.open();
                // Parameters cached from an earlier open, possibly by an earlier instance of this
                // activity, are reapplied before the preview starts.
                if (cameraParameters != null) {
                    camera.setParameters(cameraParameters);
                }
                camera.setDisplayOrientation(90 + CouHandling.rotate);
                if (camera == null)
                    return;
                // Frames are stored only once cameraParameters exists, since captureFrameBitmap
                // needs its preview format to decode them.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (cameraParameters == null)
                            return;

                        previewData = data;
                    }
                });
                // A preview left running from an earlier open is stopped first unless a zoom step
                // set skipStopPreview; the flag is cleared either way.
                if (previewStarted) {
                    if (!skipStopPreview) {
                        camera.stopPreview();
                    }
                }
                skipStopPreview = false;
                // Preview size and autofocus are configured once per resume; previewConfigured
                // stays false when no size is found, so the next open tries again.
                if (!previewConfigured) {
                    cameraParameters = camera.getParameters();
                    try {
                        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    } catch (Exception e) {
                    }
                    // width and height are the surface size in pixels, from which
                    // chooseOptimalSize picks the camera size.
                    previewSize = chooseOptimalSize(cameraParameters.getSupportedPreviewSizes(), width, height);
                    if (previewSize != null) {
                        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                        camera.setParameters(cameraParameters);
                        previewConfigured = true;
                    }
                }
                // A surface that cannot be attached shows the exit dialog, at most once per
                // process.
                try {
                    camera.setPreviewTexture(surface);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    if (!exitDialogShown) {
                        exitDialogShown = true;
                        showExitDialog();
                    }
                }
                camera.startPreview();
                previewStarted = true;
            } catch (Exception e) {
                // Any other failure, such as Camera.open throwing because the camera is in use,
                // also ends in the exit dialog, and exitDialogShown keeps a second one from
                // opening.
                if (!exitDialogShown) {
                    exitDialogShown = true;
                    showExitDialog();
                }
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            // The preview callback is cleared before stopping so no frame arrives during release,
            // and camera is set to null so the other methods see it is gone.
            if (hasPermission && camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewStarted = false;
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            if (!exitDialogShown) {
                exitDialogShown = true;
                showExitDialog();
            }
        }
        // Returning true tells the TextureView that no more rendering will happen on this surface
        // texture; the call from onPause ignores the value.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        try {
            if (camera != null) {
                // On any size change the first size in the supported list is applied and the
                // preview restarted; errors are ignored.
                cameraParameters.setPreviewSize(cameraParameters.getSupportedPreviewSizes().get(0).width, cameraParameters.getSupportedPreviewSizes().get(0).height);
                camera.setParameters(cameraParameters);
                camera.startPreview();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Picks, among sizes whose width / height ratio is within 0.1 of the view's height / width,
     * the one whose height is closest to the view height, falling back to the closest height among
     * all sizes. For a 1080 by 1920 view the target is 1.78, so 1920 by 1080 (ratio 1.78) beats
     * 1280 by 720, because |1080 - 1920| = 840 is less than |720 - 1920| = 1200. A null or empty
     * list gives null.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> choices, int width, int height) {
        double aspectTolerance = 0.1;
        double targetRatio = (double) height / width;

        if (choices == null)
            return null;

        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        for (Camera.Size size : choices) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > aspectTolerance) continue;
            // On equal distance the earlier size in the list is kept, since the test is strictly
            // less.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : choices) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Stops the preview and releases the camera when permission is held, clearing the preview
     * callback first; a failure shows the exit dialog at most once per process.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (hasPermission) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewStarted = false;
                camera.release();
            }
        } catch (Exception e) {
            if (!exitDialogShown) {
                exitDialogShown = true;
                showExitDialog();
            }
        }
    }

    /**
     * When the OPENTIMES flag in the RATE preferences is not 1, opens the app's store page through
     * a market URI, and only if some installed activity can handle it; otherwise shows the thanks
     * dialog. Errors are ignored.
     */
    public void butg(View view) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("RATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            int onoff = sharedPref.getInt("OPENTIMES", 0);
            if (onoff != 1) {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + this.getPackageName()));
                if (rateIntent.resolveActivity(this.getPackageManager()) != null) {
                    startActivity(rateIntent);
                }
            } else {
                showRateThanksDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On first use stores OPENTIMES = 1 and shows BoxDialog with a transparent window that outside
     * touches do not dismiss; from then on both this and butg show the thanks dialog.
     */
    public void butr(View view) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("RATE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            int onoff = sharedPref.getInt("OPENTIMES", 0);
            if (onoff != 1) {
                editor.putInt("OPENTIMES", 1).commit();
                BoxDialog bd = new BoxDialog(this, context);
                bd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                bd.setCanceledOnTouchOutside(false);
                bd.show();
            } else {
                showRateThanksDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to continue with savePicture.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * From API 23 a missing storage grant starts a request, and the save then runs from
     * onRequestPermissionsResult; with storage granted, it saves only while camera permission is
     * also held. Earlier versions save directly.
     */
    public void dopic(View view) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                } else {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        savePicture();
                    }
                }
            } else {
                savePicture();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a picture of what the screen shows: the latest preview frame, turned and cropped to
     * the zoom, stretched to the root layout's size, with the layout's drawing cache drawn over
     * it. The JPEG goes to a folder named after the app inside the public pictures directory and
     * is passed to the media scanner. Any failure, including a missing frame, shows the failure
     * toast.
     */
    public void savePicture() {
        Bitmap picture = null;
        try {
            // The root layout's drawing cache supplies the overlay that is drawn over the camera
            // frame.
            RelativeLayout ownLayout = findViewById(R.id.root);
            ownLayout.setDrawingCacheEnabled(true);
            ownLayout.buildDrawingCache();
            Bitmap layoutBitmap = ownLayout.getDrawingCache();

            Bitmap frameBitmap = captureFrameBitmap();

            Matrix rotation = new Matrix();
            // In portrait the preview frame is turned like the display (90, or 270 with the rotate
            // setting) so it stands as the preview does under the overlay.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                rotation.setRotate(90 + CouHandling.rotate);
            } else {
                // In landscape the frame is turned by 180 only for a device rotation of 270 and
                // left unturned otherwise.
                if (deviceRotation == 90 && cameraPreviewDegree == 270) {
                    rotation.setRotate(0);
                } else if (deviceRotation == 270) {
                    rotation.setRotate(180);
                } else {
                    rotation.setRotate(0);
                }
            }
            frameBitmap = Bitmap.createScaledBitmap(frameBitmap, frameBitmap.getWidth(), frameBitmap.getHeight(), true);
            frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), rotation, true);

            // The centre is cropped by the zoom factor as in checkColor; a 1080 by 1920 frame at
            // zoom 2 keeps 540 by 960 starting at (270, 480).
            int frameWidth = frameBitmap.getWidth();
            int frameHeight = frameBitmap.getHeight();
            float cropWidth=frameWidth/zoomScaleX;
            float cropHeight=frameHeight/zoomScaleY;
            frameBitmap = Bitmap.createBitmap(frameBitmap, (int) ((frameWidth-cropWidth)/2), (int) ((frameHeight-cropHeight)/2), (int) cropWidth, (int) cropHeight);

            // The frame is stretched to the layout size so the overlay lines up pixel for pixel;
            // scaleBitmap recycles the frame passed in unless it hands back that same bitmap.
            frameBitmap = scaleBitmap(frameBitmap, layoutBitmap.getWidth(), layoutBitmap.getHeight());
            // The result takes the frame's size and config, and the frame is drawn first so the
            // layout lands on top.
            picture = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), frameBitmap.getConfig());

            Canvas canvas = new Canvas(picture);
            canvas.drawBitmap(frameBitmap, new Matrix(), null);
            canvas.drawBitmap(layoutBitmap, 0, 0, null);

            String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File myPath = new File(picturesDir + "/" + getString(R.string.app_name));
            myPath.mkdirs();
            int n = new Random().nextInt(10000);
            // Names start at a random number in 0..9999 and move on past names already taken, so
            // no earlier picture is replaced.
            while (new File(myPath, "img-" + n + ".jpg").exists()) {
                n++;
            }
            String file = "img-" + n + ".jpg";
            myPath = new File(myPath, file);
            // A failed write reaches the catch below, which reports that nothing was saved.
            FileOutputStream out = new FileOutputStream(myPath);
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // The media scanner adds the saved file to the device's media index; its completion
            // callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]{myPath.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            Toast.makeText(this, getString(R.string.app_isavf), Toast.LENGTH_LONG).show();
            if (picture == null)
                return;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.app_isavf1), Toast.LENGTH_LONG).show();
            return;
        }
        // picture is recycled only after a successful save, since the catch above returns first.
        try {
            picture.recycle();
            picture=null;
        } catch (Exception e) {}
    }

    /**
     * Turns the latest raw preview frame into a Bitmap by wrapping it in a YuvImage with the
     * camera's preview format and size, compressing that to JPEG at quality 100 and decoding the
     * bytes. Returns null before the camera has been configured; an IOException leaves the
     * previous decoded frame in place and returns it.
     */
    public Bitmap captureFrameBitmap() {
        try {
            if (cameraParameters == null)
                return null;
            if (previewSize == null)
                return null;
            int width = previewSize.width;
            int height = previewSize.height;
            // YuvImage accepts only the NV21 and YUY2 formats; any other format throws
            // IllegalArgumentException, which reaches the caller's catch.
            YuvImage yuv = new YuvImage(previewData, cameraParameters.getPreviewFormat(), width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);

            BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
            // inPurgeable and inInputShareable ask for a bitmap whose pixels the system may drop
            // and decode again from the input; newer platforms ignore both.
            factoryOptions.inPurgeable = true;
            factoryOptions.inInputShareable = true;
            previewBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), factoryOptions);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return previewBitmap;
    }

    /**
     * Stretches to exactly the target size without keeping the aspect ratio. The input bitmap is
     * recycled, unless it is already that size and returned as is, so callers must not use it
     * afterwards.
     */
    public Bitmap scaleBitmap(Bitmap bm, int targetWidth, int targetHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) targetWidth) / width;
        float scaleHeight = ((float) targetHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        // createBitmap may hand back the source itself when no scaling is needed, so the source is
        // recycled only when a new bitmap was made.
        if ((bm != null) && bm != resizedBitmap) {
            try {
                bm.recycle();
                bm=null;
            } catch (Exception e) {}
        }
        return resizedBitmap;
    }

    /**
     * Opens the mode spinner's list as though the spinner itself were tapped.
     */
    public void huwehufwehu(View v) {
        modeSpinner.performClick();
    }

    /**
     * Fills the mode spinner from the mhelpyx array and acts on picks by position: 1 toggles the
     * tutorial text, 3, 4 and 5 show three, two or one circles, and 7 flips the display rotation;
     * other positions do nothing. After each pick the selection returns to 0, so the same entry
     * can be picked again and fire the listener.
     */
    public void setupModeSpinner() {
        CharSequence[] entries = getResources().getTextArray(R.array.mhelpyx);
        int listsize = entries.length - 1;
        // The last entry of the array is left out of the menu.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.menu_it, entries) {
            @Override
            public int getCount() {
                return listsize;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setSelection(0);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The tutorial flag is flipped and stored, and onResume reads it back.
                    if (position == 1) {
                        SharedPreferences sharedPref = context.getSharedPreferences("TUT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        int onoff = sharedPref.getInt("ONOFF", 0);
                        if (onoff != 1) {
                            tutorialTitle.setVisibility(View.GONE);
                            tutorialText.setVisibility(View.GONE);
                            editor.putInt("ONOFF", 1).commit();
                        } else {
                            tutorialTitle.setVisibility(View.VISIBLE);
                            tutorialText.setVisibility(View.VISIBLE);
                            editor.putInt("ONOFF", 0).commit();
                        }
                    } else if (position == 3) {
                        // Three circles, of which checkColor watches the middle one.
                        lightCount = 3;
                        light1Circle.setVisibility(View.VISIBLE);
                        light2Circle.setVisibility(View.VISIBLE);
                        light3Circle.setVisibility(View.VISIBLE);
                        ((GradientDrawable) light1Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorYlv));
                        ((GradientDrawable) light2Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorGfv));
                        ((GradientDrawable) light3Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorRlv));
                    } else if (position == 4) {
                        // Two circles: the middle one is hidden and checkColor watches the first.
                        lightCount = 2;
                        light1Circle.setVisibility(View.VISIBLE);
                        light2Circle.setVisibility(View.GONE);
                        light3Circle.setVisibility(View.VISIBLE);
                        ((GradientDrawable) light1Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorGfv));
                        ((GradientDrawable) light3Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorRlv));
                    } else if (position == 5) {
                        // A single circle, the first, which checkColor watches.
                        lightCount = 1;
                        light1Circle.setVisibility(View.VISIBLE);
                        light2Circle.setVisibility(View.GONE);
                        light3Circle.setVisibility(View.GONE);
                        ((GradientDrawable) light1Circle.getBackground()).setStroke(5, getResources().getColor(R.color.colorGfv));
                    } else if (position == 7) {
                        // The stored ROTATE flag and CouHandling.rotate flip together, e.g. 0
                        // becomes 1 and 180, so the display orientation changes from 90 to 270.
                        SharedPreferences sharedPref = context.getSharedPreferences("ROTATE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        int onoff = sharedPref.getInt("ROTATE", 0);
                        if (onoff == 0) {
                            editor.putInt("ROTATE", 1).commit();
                            CouHandling.rotate = 180;
                        } else {
                            editor.putInt("ROTATE", 0).commit();
                            CouHandling.rotate = 0;
                        }
                        // Applied at once to the open camera; an exception here, including one
                        // with no camera open, ends in the exit dialog.
                        camera.setDisplayOrientation(90 + CouHandling.rotate);
                    }
                } catch (Exception e) {
                    if (!exitDialogShown) {
                        exitDialogShown = true;
                        showExitDialog();
                    }
                }
                modeSpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the activity handles configuration changes itself; it clears zoom and any
        // watch, then restarts the activity so onCreate inflates the layout again.
        super.onConfigurationChanged(newConfig);
        zoomSteps = 0;
        zoomScaleX = 1;
        zoomScaleY = 1;
        if (zoomRunning) {
            zoomHandler.removeCallbacks(zoomRunnable);
        }
        countdownRunning = false;
        colorRunning = false;
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        zoomText.setText("");
        zoomText.setVisibility(View.INVISIBLE);
        colorHandler.removeCallbacks(countdownRunnable);
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Static, so the parameters outlive activity restarts and onSurfaceTextureAvailable reapplies
     * them on the next open; onPause does not clear them.
     */
    private static Camera.Parameters cameraParameters;
    /**
     * Set before each showExitDialog call, so later failures in the same process skip the dialog.
     */
    public static boolean exitDialogShown = false;
    /**
     * The three pressed flags make the buttons exclusive: each listener ignores a press while
     * another button is held.
     */
    private static boolean zoomInPressed = false;
    private static boolean zoomOutPressed = false;
    private static boolean colorPressed = false;
    /**
     * The centre button's toggle, read by its release handler to start or cancel the watch.
     */
    private static boolean colorRunning = false;

    /**
     * Baseline from the first sample of a watch, set in checkColor.
     */
    private static int startColors[] = new int[3];
    private static float startHue;
    private static float startLightness;

    /**
     * Compared with deviceRotation in savePicture's landscape branch.
     */
    private static int cameraPreviewDegree = 0;
    /**
     * Milliseconds between watch ticks, also used to size the progress bar.
     */
    private static int colorSampleInterval = 200;
    /**
     * Both handlers are static, so runnables posted by one instance stay queued into the next
     * unless removed.
     */
    private static final Handler colorHandler = new Handler();
    /**
     * True while a watch is counting; countdownRunnable ends its repost chain when it finds this
     * false.
     */
    private static boolean countdownRunning = false;
    /**
     * Number of visible circles, 1 to 3, which picks the circle checkColor samples.
     */
    private static int lightCount = 3;

    /**
     * zoomSteps counts 0.1 steps above scale 1, so both scales equal 1 + 0.1 times zoomSteps up to
     * float rounding.
     */
    private static int zoomSteps = 0;
    private static float zoomScaleX = 1;
    private static float zoomScaleY = 1;
    private static final Handler zoomHandler = new Handler();
    /**
     * Direction of the next zoomRunnable step, set by whichever zoom button was pressed.
     */
    private static boolean zoomIn = false;
    /**
     * True while zoomRunnable is posted; pause, stop, back and configuration changes remove the
     * runnable only when this is set.
     */
    private static boolean zoomRunning = false;

    /**
     * Views held in static fields are reassigned by each new instance in doFirstInit.
     */
    private static TextView zoomText;
    private static ImageView colorButton;
    private static ImageView zoomInButton, zoomOutButton;
    private static int deviceRotation;
    /**
     * Set by zoom steps and cleared by onSurfaceTextureAvailable once it has decided whether to
     * stop the preview.
     */
    private static boolean skipStopPreview = false;
    /**
     * Per instance: previewConfigured means the preview size was chosen since the last pause, and
     * previewStarted means startPreview has run and not been stopped.
     */
    private boolean previewConfigured = false;
    private boolean previewStarted = false;
    private static View light1Circle, light2Circle, light3Circle;
    /**
     * True until a watch takes its baseline sample, and set again whenever a watch ends.
     */
    private static boolean firstColorSample = true;

    /**
     * The progress value counts ticks of the running watch, up to its maximum of 200.
     */
    public static ProgressBar progressBar;
    private Vibrator vibrator;

    /**
     * Passed to each autofocus call from focusAtTouch; the focus result is not used.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
}
