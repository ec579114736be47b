/*
 * Robolectric tests that drive MainActivity through one person's photo session. They cover a first
 * and a resumed launch, the check list, the activity log, the checks and permission request behind
 * the take-photo button, and the handling of a returned photo. Before each test, signIn fills the
 * static StaticConfig sign-in fields. Results are read from the person's folder imgdir:
 * taglist.txt holds one row per shot, and uid.txt is also checked. A capture app is registered,
 * and shoot plays its part by writing bytes to the uri the activity hands out. Main-looper time is
 * advanced by hand with idle, because the tests read the form only after posted work has run.
 */
package com.example.sunwentao.camera_record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A small fixed payload that the simulated camera writes. Only its identity matters, since
     * every check compares the saved file with it byte for byte.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * The folder for person u1 under Camera_Record/img in the external files dir. The first test
     * asserts that StaticConfig.IMGDIR ends up naming exactly this folder.
     */
    private File imgdir;
    /**
     * Kept so a test can recreate the same activity and deliver a result to the new instance.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The StaticConfig fields are static and outlive a test, so each test resets them before any
     * launch. Gender "1" is expected to show as 男 and "2" as 女.
     */
    @Before
    public void signIn() {
        StaticConfig.speakeruid = "u1";
        StaticConfig.birthdayedittext = "1990-05-01";
        StaticConfig.genderedittext = "1";
        imgdir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Camera_Record"), "img/u1");
    }

    /**
     * setup() runs create, start and resume. The following second of looper time lets delayed
     * main-thread work finish, such as dismissing the configuring dialog.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        return controller.get();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> taglist() throws Exception {
        return Files.readAllLines(new File(imgdir, "taglist.txt").toPath());
    }

    /**
     * Writes the 28-row progress file as "a,b,c,state", with a = x/14, b = x/7%2 and c = x%7. The
     * state is 1 for the first done rows and 0 otherwise. For x = 12 this gives 0, 1, 5, so the
     * row reads "0,1,5,0" when done is below 13.
     */
    private void writeTaglist(int done) throws Exception {
        imgdir.mkdirs();
        StringBuilder rows = new StringBuilder();
        for (int x = 0; x < 28; x++) {
            rows.append(x / 14).append(',').append(x / 7 % 2).append(',').append(x % 7).append(x < done ? ",1\r\n" : ",0\r\n");
        }
        Files.write(new File(imgdir, "taglist.txt").toPath(), rows.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the selected positions in a fixed order (light, hand, distance, angle1, angle2,
     * angle3), which the expected arrays in the tests follow.
     */
    private static int[] spinners(Activity activity) {
        int[] ids = {R.id.light, R.id.hand, R.id.distance, R.id.angle1, R.id.angle2, R.id.angle3};
        int[] positions = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            positions[i] = ((Spinner) activity.findViewById(ids[i])).getSelectedItemPosition();
        }
        return positions;
    }

    /** A camera app is there, CAMERA is granted and the form is filled. */
    private MainActivity launchReadyToShoot() throws Exception {
        // Grants CAMERA and registers an activity that answers ACTION_IMAGE_CAPTURE in the DEFAULT
        // category, so a lookup for a capture intent finds an app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(camera, filter);
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.backdit)).setText("room");
        return activity;
    }

    /** Presses take photo and plays the camera app up to writing the photo; returns the uri. */
    private Uri shoot(MainActivity activity) throws Exception {
        // Stands in for the camera app. It checks the intent the click started, then writes JPEG
        // through the content resolver to the EXTRA_OUTPUT uri, the way a real camera would.
        activity.findViewById(R.id.btntakephoto).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(MainActivity.REQUEST_TAKE_PHOTO, started.requestCode);
        Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(JPEG);
        }
        return uri;
    }

    @Test
    public void launchForNewPersonWritesTheFullListAndFillsTheForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The configuring dialog must still be showing right after setup and gone after one second
        // of looper time.
        Dialog configuring = ShadowDialog.getLatestDialog();
        assertTrue(configuring.isShowing());
        idle(1000);
        assertFalse(configuring.isShowing());

        assertEquals(imgdir.getPath() + File.separator, StaticConfig.IMGDIR);
        List<String> rows = taglist();
        assertEquals(28, rows.size());
        assertEquals("0,0,0,0", rows.get(0));
        assertEquals("0,1,5,0", rows.get(12));
        assertEquals("1,1,6,0", rows.get(27));
        // The age is the current year minus the birthday's year, 1990, so in 2030 it would read
        // 40.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(activity, R.id.agedit));
        assertEquals("男", text(activity, R.id.grenddit));
        assertEquals("张数：0", text(activity, R.id.currnumtv));
        assertArrayEquals(new int[6], spinners(activity));
    }

    @Test
    public void resumeTargetsTheFirstPendingRowAndRebuildsAnEmptyList() throws Exception {
        // Rows 0 and 1 are done, so the first pending row is index 2, "0,0,2,0". The form is
        // expected to put that 2 in the third spinner (distance) and leave the rest at 0. uid.txt
        // holds uid, background and device, separated by tabs, and the background is read back
        // into backdit.
        writeTaglist(2);
        Files.write(new File(imgdir, "uid.txt").toPath(), "u1\troom\tphone\r\n".getBytes(StandardCharsets.UTF_8));
        StaticConfig.genderedittext = "2";
        MainActivity activity = launch();
        assertEquals("张数：2", text(activity, R.id.currnumtv));
        assertArrayEquals(new int[]{0, 0, 2, 0, 0, 0}, spinners(activity));
        assertEquals("room", text(activity, R.id.backdit));
        assertEquals("女", text(activity, R.id.grenddit));

        // An empty progress file counts as absent, so the next launch writes all 28 rows again.
        Files.write(new File(imgdir, "taglist.txt").toPath(), new byte[0]);
        launch();
        assertEquals(28, taglist().size());
    }

    @Test
    public void checkListShowsEachRowWithItsState() throws Exception {
        writeTaglist(1);
        MainActivity activity = launch();
        activity.findViewById(R.id.checkok).performClick();
        // The dialog shows one line per row: the row's label, then 完成 when its state is 1 or 未拍摄
        // when it is 0.
        String[] lines = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n");
        assertEquals(28, lines.length);
        assertEquals("front_left_left_完成", lines[0]);
        assertEquals("front_left_right_未拍摄", lines[1]);
        assertEquals("front_right_down_未拍摄", lines[12]);
        assertEquals("rear_right_vertical_未拍摄", lines[27]);
    }

    @Test
    public void activityLogKeepsTheLifecycle() throws Exception {
        // A new person's launch followed by pause must leave these three entries next to each
        // other and in this order. Each ends with the CRLF that errorlog.writelog appends.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        String log = new String(Files.readAllBytes(new File(StaticConfig.DIR, "errorlog.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("inittagmap: nonefile\r\nonResume:\r\nonPause:\r\n"));
    }

    @Test
    public void takePhotoWithABlankFieldAsksForTheInformation() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btntakephoto).performClick();
        assertEquals("请写全信息后拍摄", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void takePhotoAsksForTheCameraAndOpensItOnlyWhenGranted() throws Exception {
        MainActivity activity = launchReadyToShoot();
        // The info line with Build.BRAND plus Build.MODEL is written to uid.txt before the
        // permission check. Permission request code 1 is what onRequestPermissionsResult is then
        // fed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btntakephoto).performClick();
        assertEquals("u1\troom\t" + Build.BRAND + Build.MODEL, Files.readAllLines(new File(imgdir, "uid.txt").toPath()).get(0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Clears the activity queue so the next null check only reflects what the denied callback
        // started.
        shadowOf(activity).clearNextStartedActivities();

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You denied the peimission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void takenPhotoIsNamedFromTheFormAndItsRowIsDone() throws Exception {
        MainActivity activity = launchReadyToShoot();
        ((Spinner) activity.findViewById(R.id.angle1)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.angle2)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.angle3)).setSelection(1);
        // Lets the spinners' posted selection callbacks run before the shot.
        idle(100);
        Uri uri = shoot(activity);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.sunwentao.camera_record.fileprovider", uri.getAuthority());
        // The uri is a FileProvider content uri. The bytes written through it must land in a
        // tempImage file directly under StaticConfig.DIR.
        File temp = new File(activity.currentPhotoPath);
        assertEquals(StaticConfig.DIR, temp.getParent() + File.separator);
        assertTrue(temp.getName().startsWith("tempImage"));
        assertArrayEquals(JPEG, Files.readAllBytes(temp.toPath()));

        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        // The name joins the uid and the form's values with the age. Its ending front_left_left is
        // the label the check list gives row 0. After the move, the temp file is gone and only row
        // 0 turns to 1.
        String prefix = "u1_m_outdoor_frontlighting_close_" + (Calendar.getInstance().get(Calendar.YEAR) - 1990);
        assertArrayEquals(JPEG, Files.readAllBytes(new File(imgdir, prefix + "_front_left_left.jpg").toPath()));
        assertFalse(temp.exists());
        assertEquals("0,0,0,1", taglist().get(0));
        assertEquals("0,0,1,0", taglist().get(1));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("拍照成功"));
        idle(100);
        assertEquals("张数：1", text(activity, R.id.currnumtv));
        // The form moves to the next pending row, index 1 ("0,0,1"): distance becomes 1 while the
        // three angles stay at 1.
        assertArrayEquals(new int[]{0, 0, 1, 1, 1, 1}, spinners(activity));

        shoot(activity);
        // The result reaches a recreated instance. The expected file and the row-1 mark show that
        // the photo path and target row must carry over recreation.
        activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, new Intent());
        assertTrue(new File(imgdir, prefix + "_front_left_right.jpg").exists());
        assertEquals("0,0,1,1", taglist().get(1));
        idle(100);
        assertEquals("张数：2", text(activity, R.id.currnumtv));
    }

    @Test
    public void cancelledOrLostPhotoMarksNothing() throws Exception {
        MainActivity activity = launchReadyToShoot();
        shoot(activity);
        // A cancelled capture leaves every row at 0.
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, new Intent());
        assertEquals("0,0,0,0", taglist().get(0));

        shoot(activity);
        // With the temp file gone, even RESULT_OK must give 保存失败, mark nothing and put no photo
        // into imgdir.
        new File(activity.currentPhotoPath).delete();
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertEquals("0,0,0,0", taglist().get(0));
        assertEquals(Set.of("taglist.txt", "uid.txt"), Set.of(imgdir.list()));
    }
}
