package com.example.sunwentao.camera_record;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start: fills the values that the sign-in outside this code fills (-Duid, -Dbirthday,
 * -Dgender), launches MainActivity under Robolectric and prints what its screen shows.
 * mvn -B test -Dtest=Launch -Duid=u1 -Dbirthday=1990-05-01 -Dgender=1
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        StaticConfig.speakeruid = System.getProperty("uid", "u1");
        StaticConfig.birthdayedittext = System.getProperty("birthday", "1990-05-01");
        StaticConfig.genderedittext = System.getProperty("gender", "1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            Object shown = view instanceof Spinner ? ((Spinner) view).getSelectedItem() : ((TextView) view).getText();
            System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": " + shown);
        }
        System.out.println("progress: " + StaticConfig.IMGDIR + "taglist.txt");
    }
}
