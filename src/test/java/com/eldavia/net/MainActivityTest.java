package com.eldavia.net;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsWithAllSixPlugins() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Bridge bridge = activity.getBridge();
        assertEquals(Arrays.asList("FileOpen", "FileIO", "TextRecognition", "CallLog", "Settings", "Contacts2"),
            bridge.getPluginNames());
        assertEquals(0, bridge.getEvents().size());
        JSObject r = bridge.callPluginMethod("FileOpen", "consume", null).getResolved();
        assertEquals("", r.getString("text", null));
    }
}
