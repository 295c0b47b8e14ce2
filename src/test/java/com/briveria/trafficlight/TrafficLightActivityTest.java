/*
 * Drives TrafficLightActivity through Robolectric, starting it from the package's launcher intent.
 * It checks camera setup, permission handling, tap focus, the zoom buttons, the colour watch, the
 * mode menu, picture saving, rating, rotation, back and resume. FrameShadow hands the activity
 * whatever bitmap the test put in its static frame, and SpinnerShadow restores the framework's own
 * selection handling. Helpers open the preview by hand, send one preview callback, press buttons
 * with raw touch events, and advance the main looper clock with idle so that posted loops run.
 * Static state in the activity, Container and FrameShadow is cleared before every test.
 */
package com.briveria.trafficlight;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Each job of TrafficLightActivity, launched as the manifest starts it, on Robolectric's shadow camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrafficLightActivityTest.FrameShadow.class, TrafficLightActivityTest.SpinnerShadow.class})
public class TrafficLightActivityTest {

    /** The camera draws the preview into the TextureView; here the test supplies that frame. */
    @Implements(TextureView.class)
    public static class FrameShadow extends ShadowTextureView {
        /**
         * The field is static because the activity's TextureView is created by the framework, not
         * the test. It stays null until a test assigns it, and the activity then sees exactly that
         * bitmap.
         */
        static Bitmap frame;

        @Implementation
        public Bitmap getBitmap() {
            return frame;
        }
    }

    /** Robolectric's spinner reports every setSelection at once; Android reports changes only, after layout. */
    @Implements(AbsSpinner.class)
    public static class SpinnerShadow extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // With @Direct, the reflector calls the real AbsSpinner.setSelection, so the framework
            // decides whether and when the listener fires. Tests must therefore idle the looper
            // before checking what a pick did.
            reflector(Selection.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Selection {
            @Direct
            void setSelection(int position);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TrafficLightActivity> controller;
    private TrafficLightActivity activity;

    // Statics outlive a single test in the same run. Each test therefore starts with no frame, no
    // exit dialog shown, and empty hit-file and last-screen names.
    @Before
    public void reset() {
        FrameShadow.frame = null;
        TrafficLightActivity.exitDialogShown = false;
        Container.hc = "";
        Container.lastActivity = "";
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    // Grants exactly the given permissions before creation; with none, the activity has to ask for
    // the camera. setup() then runs create, start and resume and makes the activity visible.
    private void launch(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        controller = Robolectric.buildActivity(TrafficLightActivity.class, launcherIntent()).setup();
        activity = controller.get();
    }

    // Robolectric creates no real surface, so the test attaches one and calls the listener itself,
    // which is what makes the activity open the camera. The camera is read from the activity's
    // private field named camera, so renaming that field breaks these tests.
    private Camera openPreview() {
        TextureView view = activity.findViewById(R.id.sface);
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        return ReflectionHelpers.getField(activity, "camera");
    }

    // Moves the main looper's clock forward by millis and runs every task that falls due, which is
    // how posted zoom, watch and menu work advances.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Coordinates are relative to the view, so (0, 0) is its top-left corner.
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // Touches at (1, 1), just inside the button, so only the action matters.
    private void press(int id, int action) {
        touch(activity.findViewById(id), action, 1, 1);
    }

    // Searches under the decor view for views showing that text and clicks the first match. It
    // throws IndexOutOfBoundsException when no view shows the text.
    private void click(int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    // getTransform(null) returns a new matrix, and only its x scale is read.
    private float scale() {
        float[] values = new float[9];
        ((TextureView) activity.findViewById(R.id.sface)).getTransform(null).getValues(values);
        return values[Matrix.MSCALE_X];
    }

    // Returns the resource id the drawable was loaded from, so pressed and normal button images
    // can be compared by id.
    private int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.tZo)).getText().toString();
    }

    private ProgressBar bar() {
        return activity.findViewById(R.id.pbar);
    }

    // Every pixel has the same colour, so whatever part of the frame the activity samples reads
    // exactly that colour.
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Opens the preview and delivers one camera frame, which the activity keeps as its latest. */
    private void receiveFrames() {
        shadowOf(openPreview()).invokePreviewCallback(new byte[16]);
    }

    // The baseline frame is set before the press so the watch's first sample sees it. idle(1) then
    // lets the first posted step run.
    private void startWatch(int baseline) {
        FrameShadow.frame = solid(baseline);
        press(R.id.but_mi, MotionEvent.ACTION_DOWN);
        press(R.id.but_mi, MotionEvent.ACTION_UP);
        idle(1);
    }

    // The view's background must be a GradientDrawable, or the cast throws.
    private int stroke(int id) {
        return shadowOf((GradientDrawable) activity.findViewById(id).getBackground()).getStrokeColor();
    }

    // android.R.id.message is the platform's message TextView inside an alert dialog.
    private String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Registers an activity for this app's market details link so that resolveActivity finds a
    // match. Without it, the rate and store buttons start nothing. Any package and class name will
    // do.
    private void handleMarketLinks() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
    }

    @Test
    public void launchShowsFullScreenAndOpensThePreview() {
        // The manifest's launcher entry must point at TrafficLightActivity, since every launch
        // relies on it.
        assertEquals(TrafficLightActivity.class.getName(), launcherIntent().getComponent().getClassName());
        launch(CAMERA);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Camera camera = openPreview();
        // With no rotation stored, the display orientation is the base 90; the mode test expects
        // 270 after switching.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(camera.getParameters().getPreviewSize()));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void cameraPermissionGrantRestartsAndDenialLeavesNoPreview() {
        // Nothing is granted here, so the activity must request CAMERA alone and leave the preview
        // view without a listener.
        launch();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertNull(((TextureView) activity.findViewById(R.id.sface)).getSurfaceTextureListener());

        // A denial keeps the activity alive, while a grant finishes it and starts an intent equal
        // to its own. filterEquals compares action, data, type, class and categories but not
        // extras, so this shows the screen restarting with the permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(activity.getIntent()));
    }

    @Test
    public void tapFocusesAroundTheTouch() {
        launch(CAMERA);
        Camera camera = openPreview();
        Camera.Parameters parameters = camera.getParameters();
        // The shadow parameters are changed and written back with setParameters, so one metering
        // area is allowed when the touch arrives.
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        camera.setParameters(parameters);
        TextureView view = activity.findViewById(R.id.sface);

        // A touch at the centre gives a 300-wide square around 0, the middle of the camera's -1000
        // to 1000 area space. A touch at the top-left corner gives the square from -850 to -550 on
        // both axes.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(new Rect(-150, -150, 150, 150), camera.getParameters().getFocusAreas().get(0).rect);
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(new Rect(-850, -850, -550, -550), camera.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void holdingZoomInScalesThePreviewUntilRelease() {
        launch(CAMERA);
        openPreview();
        // Holding plus shows its pressed image. A minus press during that hold is ignored and
        // keeps the normal image.
        press(R.id.but_p, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.button_right_p, image(R.id.but_p));
        press(R.id.but_m, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.button_left, image(R.id.but_m));
        idle(61);
        assertEquals(1.3f, scale(), 0.001f);

        // Releasing stops the steps: 300 ms later the scale is still 1.3, and the normal image is
        // back.
        press(R.id.but_p, MotionEvent.ACTION_UP);
        idle(300);
        assertEquals(1.3f, scale(), 0.001f);
        assertEquals(R.drawable.button_right, image(R.id.but_p));
    }

    @Test
    public void holdingZoomOutStopsAtOneAndCancelsAWatch() {
        launch(CAMERA);
        receiveFrames();
        // Holding plus for 31 ms leaves the scale at 1.2, the same value the rotation test expects
        // after the same hold.
        press(R.id.but_p, MotionEvent.ACTION_DOWN);
        idle(31);
        press(R.id.but_p, MotionEvent.ACTION_UP);
        startWatch(Color.rgb(0, 40, 0));

        // Pressing minus during a watch hides its bar at once. The step down to 1.1 is seen after
        // 1 ms, and 300 ms later the scale has stopped at 1 rather than going below it.
        press(R.id.but_m, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.button_left_p, image(R.id.but_m));
        assertEquals(View.INVISIBLE, bar().getVisibility());
        idle(1);
        assertEquals(1.1f, scale(), 0.001f);
        idle(300);
        assertEquals(1f, scale(), 0.001f);
        press(R.id.but_m, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.button_left, image(R.id.but_m));
    }

    @Test
    public void watchVibratesWhenTheCircleTurnsGreen() {
        launch(CAMERA);
        receiveFrames();
        // A dim green baseline starts the watch, showing the bar and the waiting message.
        startWatch(Color.rgb(0, 40, 0));
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(activity.getString(R.string.app_psta), message());

        // Once the frame turns full green, within 200 ms the phone vibrates for 400 ms, the
        // message changes and the bar hides.
        FrameShadow.frame = solid(Color.rgb(0, 255, 0));
        idle(200);
        assertEquals(400, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(activity.getString(R.string.app_pstax), message());
        assertEquals(View.INVISIBLE, bar().getVisibility());
    }

    @Test
    public void watchEndsOnABrightBaselineASecondPressOrAFullBar() {
        launch(CAMERA);
        receiveFrames();
        // A bright baseline is refused at once, with its own message and no bar.
        startWatch(Color.rgb(255, 200, 200));
        assertEquals(activity.getString(R.string.app_erxx), message());
        assertEquals(View.INVISIBLE, bar().getVisibility());

        // A second press on the same button stops a running watch: after 1 s the message is empty
        // and progress is back at 0.
        startWatch(Color.rgb(40, 0, 0));
        press(R.id.but_mi, MotionEvent.ACTION_DOWN);
        press(R.id.but_mi, MotionEvent.ACTION_UP);
        idle(1000);
        assertEquals("", message());
        assertEquals(0, bar().getProgress());

        // With the colour unchanged, the bar, whose maximum is 200, is still running after 30 s
        // and has ended with the timeout message by 50 s.
        startWatch(Color.rgb(40, 0, 0));
        assertEquals(200, bar().getMax());
        idle(30_000);
        assertEquals(activity.getString(R.string.app_psta), message());
        idle(20_000);
        assertEquals(activity.getString(R.string.app_erx), message());
        assertEquals(View.INVISIBLE, bar().getVisibility());
    }

    @Test
    public void modeMenuSwitchesTutorialLightsAndRotation() {
        launch(CAMERA);
        Camera camera = openPreview();
        click(R.string.app_mode);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        Spinner menu = activity.findViewById(R.id.s1);
        assertEquals(8, menu.getCount());

        // Each pick is checked after 100 ms of idle, because SpinnerShadow lets the framework
        // deliver the selection later. Entry 1 hides tutorial t3, stores ONOFF 1 under TUT, and
        // leaves the spinner back at 0.
        menu.setSelection(1);
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.t3).getVisibility());
        assertEquals(1, activity.getSharedPreferences("TUT", Context.MODE_PRIVATE).getInt("ONOFF", 0));
        assertEquals(0, menu.getSelectedItemPosition());

        // Entry 5 leaves only p_cic, stroked in colorGfv. Entry 4 brings back p_cic2, and entry 3
        // shows p_cic1, with p_cic in colorYlv and p_cic1 in colorGfv.
        menu.setSelection(5);
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.p_cic1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.p_cic2).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorGfv), stroke(R.id.p_cic));

        menu.setSelection(4);
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.p_cic2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.p_cic1).getVisibility());

        menu.setSelection(3);
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.p_cic1).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorYlv), stroke(R.id.p_cic));
        assertEquals(activity.getResources().getColor(R.color.colorGfv), stroke(R.id.p_cic1));

        // Entry 7 stores ROTATE 1 and turns the preview 180 degrees further, 90 + 180 = 270. A
        // fresh launch reads the stored value and opens at 270 too.
        menu.setSelection(7);
        idle(100);
        assertEquals(1, activity.getSharedPreferences("ROTATE", Context.MODE_PRIVATE).getInt("ROTATE", 0));
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        launch(CAMERA);
        assertEquals(270, shadowOf(openPreview()).getDisplayOrientation());
    }

    @Test
    public void savePictureWritesTheFrameWithTheLayout() {
        launch(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Before any frame has arrived, saving gives the failure toast; after one frame, it gives
        // the success toast.
        click(R.string.app_pic);
        assertEquals(activity.getString(R.string.app_isavf1), ShadowToast.getTextOfLatestToast());

        receiveFrames();
        click(R.string.app_pic);
        assertEquals(activity.getString(R.string.app_isavf), ShadowToast.getTextOfLatestToast());
        // The picture goes to a folder named after the app under the public Pictures directory,
        // named img-, then digits, then .jpg, and it must not be empty. Exactly one file is
        // expected, so the folder must start out empty.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
        String[] pictures = folder.list();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].matches("img-\\d+\\.jpg"));
        assertTrue(new File(folder, pictures[0]).length() > 0);
    }

    @Test
    public void rateShowsTheBoxDialogOnceThenThanks() {
        launch(CAMERA);
        // Market links are made resolvable first; otherwise the box's rate button would only close
        // it.
        handleMarketLinks();
        click(R.string.app_rate);
        // Opening the rate box stores OPENTIMES 1 under RATE. The box's rate button then starts
        // the market link and closes the box.
        assertEquals(1, activity.getSharedPreferences("RATE", Context.MODE_PRIVATE).getInt("OPENTIMES", 0));
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof BoxDialog && box.isShowing());
        box.findViewById(R.id.box_rate).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertFalse(box.isShowing());

        // With the count now at 1, a second rate click shows the thanks message instead of the
        // box.
        click(R.string.app_rate);
        assertEquals(activity.getString(R.string.app_info3msg), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void storeOpensTheMarketUntilRated() {
        launch(CAMERA);
        // With no activity to resolve the link, nothing is started. Once one resolves, the exact
        // details link for this package is opened.
        click(R.string.app_store);
        assertNull(shadowOf(activity).getNextStartedActivity());
        handleMarketLinks();
        click(R.string.app_store);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // A stored OPENTIMES of 1 turns the store button into the thanks dialog, with no activity
        // started.
        activity.getSharedPreferences("RATE", Context.MODE_PRIVATE).edit().putInt("OPENTIMES", 1).commit();
        click(R.string.app_store);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.app_info3msg), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void rotationResetsZoomAndWatchAndRestarts() {
        launch(CAMERA);
        receiveFrames();
        startWatch(Color.rgb(0, 40, 0));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Switching to landscape during a watch hides its bar, clears the message, and restarts
        // the activity with its own intent.
        controller.configurationChange(landscape);

        assertEquals(View.INVISIBLE, bar().getVisibility());
        assertEquals("", message());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(activity.getIntent()));

        // A zoom hold of 31 ms cut short by another configuration change keeps the 1.2 it reached,
        // so 300 ms later no further step has run.
        press(R.id.but_p, MotionEvent.ACTION_DOWN);
        idle(31);
        controller.configurationChange(landscape);
        idle(300);
        assertEquals(1.2f, scale(), 0.001f);
    }

    @Test
    public void backStopsTheLoopsAndExits() {
        launch(CAMERA);
        receiveFrames();
        startWatch(Color.rgb(0, 40, 0));
        final int[] status = {-1};
        // Turns System.exit into a recorded status plus a SecurityException, so the test JVM keeps
        // running. checkPermission is left empty so every other check passes, including the one
        // for removing this manager.
        SecurityManager refuseExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        };
        // From Java 18 on, this call throws UnsupportedOperationException unless the JVM runs with
        // java.security.manager=allow.
        System.setSecurityManager(refuseExit);
        try {
            activity.onBackPressed();
        } finally {
            // The default is put back even if onBackPressed throws, so no later test runs under
            // this manager.
            System.setSecurityManager(null);
        }
        // Back must exit with status 1 and stop the watch, so its progress stays the same over the
        // next second.
        assertEquals(1, status[0]);
        int progress = bar().getProgress();
        idle(1000);
        assertEquals(progress, bar().getProgress());
    }

    @Test
    public void resumeCountsAScreenSwitchAndResetsTheModes() {
        // The hit-file name is set before launch. After launch plus one pause and resume, exactly
        // one hit is stored under TrafficLightActivity.
        Container.hc = "HITS";
        launch(CAMERA);
        controller.pause().resume();
        assertEquals(1, app.getSharedPreferences("HITS", Context.MODE_PRIVATE).getInt("TrafficLightActivity", 0));

        // With the tutorial switched off in prefs and p_cic1 hidden, the next resume hides t3a and
        // shows p_cic1 again.
        activity.getSharedPreferences("TUT", Context.MODE_PRIVATE).edit().putInt("ONOFF", 1).commit();
        activity.findViewById(R.id.p_cic1).setVisibility(View.GONE);
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.t3a).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.p_cic1).getVisibility());
    }

    @Test
    public void cameraFailureShowsTheExitDialogOnce() {
        launch(CAMERA);
        // Without openPreview, picking entry 7 is expected to show the exit dialog with
        // app_info1msg.
        Spinner menu = activity.findViewById(R.id.s1);
        menu.setSelection(7);
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_info1msg), dialogText(dialog));
        dialog.dismiss();
        // A second failure shows nothing new: the latest dialog is still the dismissed one.
        menu.setSelection(7);
        idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pauseAndSurfaceChangesReleaseOrResizeTheCamera() {
        launch(CAMERA);
        Camera camera = openPreview();
        // Pausing releases the camera and resuming opens a new one, so the field has to be read
        // again.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        TextureView.SurfaceTextureListener listener = ((TextureView) activity.findViewById(R.id.sface)).getSurfaceTextureListener();
        // A size change sets the preview to the first supported size, and destroying the surface
        // releases the camera.
        listener.onSurfaceTextureSizeChanged(new SurfaceTexture(0), 10, 10);
        assertEquals(camera.getParameters().getSupportedPreviewSizes().get(0), camera.getParameters().getPreviewSize());
        listener.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertTrue(shadowOf(camera).isReleased());
    }
}
