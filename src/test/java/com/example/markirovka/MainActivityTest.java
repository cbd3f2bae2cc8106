/*
 * Robolectric tests that drive MainActivity through simulated DataWedge scan broadcasts and check
 * the activity's fields, background colours, notifications, toasts and sound. Each test starts a
 * fresh StockService on the port of MainActivity.base_path, then builds the activity. Scans come
 * in pairs: a barcode first, then a marking code. The stub answers the resulting request, and the
 * answer is drawn on screen before scan() returns.
 */
package com.example.markirovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.StockService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stub pads this 13-digit barcode to the GTIN "0" + "4601234567893" = "04601234567893",
     * and CODE begins with "01" followed by exactly that GTIN.
     */
    static final String BARCODE = "4601234567893";
    static final String CODE = "0104601234567893215Abc+dEf1234"; // the DataMatrix of BARCODE's good
    static final String OTHER_CODE = "0104607001234561215Xyz+uVw5678"; // that of the good Б-202

    /**
     * A new instance is made in every setUp, so its memory of which code belongs to which good
     * starts empty in each test.
     */
    StockService stockService;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must listen on the port the activity posts to, and it must be started before
        // the activity is built.
        stockService = new StockService(URI.create(MainActivity.base_path).getPort());
        // Background tasks run at once on the calling thread, so the HTTP round trip ends inside
        // scan(). Their posted results then run when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port so the next test's setUp can bind it again.
        stockService.stop();
    }

    void scan(String data) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(MainActivity.BROADCAST_ACTION).putExtra("com.symbol.datawedge.data_string", data));
        // Idling runs the broadcast receiver and anything it posts, so assertions see the finished
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static int background(TextView view) {
        // This throws ClassCastException if the view's background is not a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // sayErr: the error notification and the same text as a toast
    Notification assertSaidError(String text) {
        // This reads index 0, so it expects the error to be the first notification posted. It
        // throws if none was posted.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        return notification;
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
    public void destroyedActivityTakesNoScans() {
        // Only the destroyed activity's goodBarcode is checked. The live activity from setUp still
        // receives the same broadcast.
        MainActivity destroyed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        scan(BARCODE);
        assertEquals("", destroyed.goodBarcode);
    }

    @Test
    public void shortScanIsBarcodeAndCancelsNotifications() {
        // A notification is posted first so the test can prove the next scan cancels it.
        activity.sayErr("старое");
        // This scan is 20 characters long and counts as a barcode. The 21-character scan in the
        // next test counts as a code, so the boundary lies between 20 and 21.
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

    @Test
    public void pairOfGoodAndItsCodeIsMarked() {
        scan(BARCODE);
        // CODE starts with "01" and BARCODE's GTIN and has no other owner, so the stub can answer
        // marked=true with the good's name, article, kind, sex and comment.
        scan(CODE);
        assertEquals("МАРКИРОВАНО", text(activity.textView_m_status_value));
        assertEquals(Color.rgb(150, 200, 150), background(activity.textView_m_status_value));
        assertEquals("ДА", text(activity.textView_marked));
        assertEquals("ДА", text(activity.textView_exist));
        assertEquals("Туфли летние", text(activity.textView_goodname));
        assertEquals("А-101", text(activity.textView_artikul));
        assertEquals("Обувь", text(activity.textView_goodkindname));
        assertEquals("женский", text(activity.textView_sex));
        assertEquals("кожа", text(activity.textView_comment));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.shot));
    }

    @Test
    public void codeOfAnotherGoodIsRefusedWithHint() {
        scan(BARCODE);
        // OTHER_CODE carries the GTIN "04607001234561", not BARCODE's, so the stub answers
        // marked=false. It sends sex as "женский|код для А-101", and the hint after the bar
        // appears in both the status and the error text.
        scan(OTHER_CODE);
        assertEquals("ОШИБКА возьми код для А-101", text(activity.textView_m_status_value));
        assertEquals(Color.rgb(200, 150, 150), background(activity.textView_m_status_value));
        assertEquals("нет", text(activity.textView_marked));
        assertEquals("Ошибка", shadowOf(assertSaidError("Возьми код для А-101")).getContentTitle().toString());
    }

    @Test
    public void noServiceIsFormatError() {
        // With the server down the request fails. The test expects the "ошибка формата" message
        // and an untouched status.
        stockService.stop();
        scan(BARCODE);
        scan(CODE);
        assertSaidError("ошибка формата");
        assertEquals("", text(activity.textView_m_status_value));
    }

    @Test
    public void scanAfterAnswerStartsNewPair() {
        scan(BARCODE);
        scan(CODE);
        // A third scan after a finished pair starts a new pair. It must clear the previous answer
        // and the code.
        scan("4607001234561");
        assertEquals("4607001234561", text(activity.textView_barcode));
        assertEquals("", text(activity.textView_code));
        assertEquals("", text(activity.textView_goodname));
        assertEquals("", text(activity.textView_m_status_value));
    }

    @Test
    public void getcodeinfoAnswerShowsGood() {
        // The network is bypassed by setting the raw answer and calling the post-request step
        // directly. This JSON has no goodkindname or comment fields.
        activity.http_result = "{\"barcode\":\"4680009876543\",\"exist\":true,\"marked\":true,"
                + "\"artikul\":\"Г-404\",\"goodname\":\"Футболка белая\",\"sex\":\"унисекс\"}";
        activity.doingAfterAsSync("getcodeinfo");
        assertEquals("Футболка белая", text(activity.textView_goodname));
        assertEquals("Г-404", text(activity.textView_artikul));
        assertEquals("МАРКИРОВАНО", text(activity.textView_m_status_value));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.shot));
    }
}
