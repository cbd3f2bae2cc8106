package com.example.markirovka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void scan(String data) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(MainActivity.BROADCAST_ACTION).putExtra("com.symbol.datawedge.data_string", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static int background(TextView view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startShowsBlankFieldsAndStatus() {
        assertEquals("Статус", text(activity.textView_m_status));
        assertEquals(Color.rgb(200, 200, 150), background(activity.textView_m_status_value));
        for (TextView view : new TextView[]{activity.textView_m_status_value, activity.textView_marked,
                activity.textView_exist, activity.textView_goodname, activity.textView_artikul,
                activity.textView_goodkindname, activity.textView_sex, activity.textView_comment,
                activity.textView_barcode, activity.textView_code}) {
            assertEquals("", text(view));
        }
    }

    @Test
    public void shortScanIsBarcodeAndCancelsNotifications() {
        activity.sayErr("старое");
        scan("12345678901234567890");
        assertEquals("12345678901234567890", text(activity.textView_barcode));
        assertEquals("", text(activity.textView_code));
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void longScanIsDataMatrixCode() {
        scan("123456789012345678901");
        assertEquals("123456789012345678901", text(activity.textView_code));
        assertEquals("", text(activity.textView_barcode));
    }
}
