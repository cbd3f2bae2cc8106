/*
 * Pairs a short product barcode with a long DataMatrix code, both arriving as scanner broadcasts,
 * then posts the pair to a stock server and shows the reply. Each scan goes through
 * barcodeScanned, which fills one of the two code fields; once both are non-empty it starts an
 * AsTaskHTTPRequest in the background. When the request ends, onPostExecute stores the body in
 * http_result and doingAfterAsSync routes it by page name to a parser that replaces goodInfo,
 * plays a sound or raises an error. updateViews redraws every field from goodInfo and the two
 * codes after each change.
 */
package com.example.markirovka;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity   {
    /**
     * Only broadcasts with this action reach the receiver registered in onCreate.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";
    /**
     * Body of the last finished request, written in onPostExecute and read by doingAfterAsSync;
     * empty when the request failed.
     */
    public String http_result ="";

    /**
     * The JVM property base_path overrides the built-in root; page names such as /markCode are
     * appended to it.
     */
    static final String base_path = System.getProperty("base_path", "http://stock.example:82/sm.ut/hs/stock");
    static final String user_password = "user:password";
    BroadcastReceiver scanReceiver;
    //для полученного списка с 1с
    public GoodInfo goodInfo;
    /**
     * Both start empty; a request goes out only once both are non-empty.
     */
    public String goodBarcode, dataMatrixCode;
    /**
     * The markCode POST is sent only while this is true, and its value is also sent as the mark
     * field.
     */
    public boolean mustCreateCodeIn1C;
    //напоминание
    private static final int NOTIFY_ID = 107;
    SoundPool soundPool;
    /**
     * Ids returned by load, needed later by play.
     */
    int soundIdShot;
    int  soundIdError;
    public TextView textView_m_status_value;
    public TextView textView_m_status;
    public TextView textView_marked;
    public TextView textView_exist;
    public TextView textView_goodname;
    public TextView textView_artikul;
    public TextView textView_goodkindname;
    public TextView textView_sex;
    public TextView textView_comment;
    public TextView textView_barcode;
    public TextView textView_code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goodBarcode="";
        dataMatrixCode="";

        soundPool=new SoundPool(5,AudioManager.STREAM_MUSIC,0);
        soundIdShot=soundPool.load(this,R.raw.shot,1);
        soundIdError=soundPool.load(this,R.raw.sobaka,1);

        // Must come before the findViewById calls below, which look views up in this layout.
        setContentView(R.layout.activity_main_new);
        mustCreateCodeIn1C=true;
        //приём данных сканера от DataWedge
        scanReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String decodedData = intent.getStringExtra("com.symbol.datawedge.data_string");
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the error notification from the previous pair, since each scan continues
                // or restarts the flow.
                mNotificationManager.cancelAll();
                barcodeScanned(decodedData);

            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        // Paired with unregisterReceiver in onDestroy, so scans are handled only while this
        // activity exists.
        registerReceiver(scanReceiver, filter);
        textView_exist=findViewById(R.id.m_exist_value);
        textView_code=findViewById(R.id.m_code_value);
        textView_barcode=findViewById(R.id.m_barcode_value);
        textView_goodname=findViewById(R.id.m_goodname_value);
        textView_artikul=findViewById(R.id.m_artikul_value);
        textView_goodkindname=findViewById(R.id.m_goodkindname_value);
        textView_sex=findViewById(R.id.m_sex_value);
        textView_comment=findViewById(R.id.m_comment_value);
        textView_marked=findViewById(R.id.m_marked1_value);
        textView_m_status=findViewById(R.id.m_status);
        textView_m_status_value=findViewById(R.id.m_status_value);

        // goodInfo is still null here, so the first draw shows empty fields and a neutral status.
        updateViews();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(scanReceiver);
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Status turns green when goodInfo.marked is true and red with a hint otherwise; the two
     * scanned codes are shown in either case.
     */
    protected void updateViews(){
        if(goodInfo==null){
            textView_marked.setText("");
            textView_exist.setText("");
            textView_goodname.setText("");
            textView_artikul.setText("");
            textView_goodkindname.setText("");
            textView_sex.setText("");
            textView_comment.setText("");
            textView_m_status.setText("Статус");
            textView_m_status_value.setText("");
            textView_m_status.setBackgroundColor( Color.rgb(200,200,150));
            textView_m_status_value.setBackgroundColor(Color.rgb(200,200,150));

        }else{
            textView_marked.setText( getBooleanInRussian(goodInfo.marked));
            textView_exist.setText( getBooleanInRussian(goodInfo.exist));
            textView_goodname.setText(goodInfo.goodname);
            textView_artikul.setText(goodInfo.artikul);
            textView_goodkindname.setText(goodInfo.goodkindname);
            textView_sex.setText(goodInfo.sex);
            textView_comment.setText(goodInfo.comment);

            if(goodInfo.marked){
                textView_m_status.setText("Статус");
                textView_m_status_value.setText("МАРКИРОВАНО");
                textView_m_status.setBackgroundColor(Color.rgb(150,200,150));
                textView_m_status_value.setBackgroundColor(Color.rgb(150,200,150));
            }else{
                //в поле sex после "|" приходит подсказка, что взять
                int i = goodInfo.sex.indexOf("|");
                // For example sex "M|42" has the bar at index 1, so substring(2) gives "42"; with
                // no bar, indexOf is -1 and the whole text becomes the hint.
                String hint=goodInfo.sex.substring(i+1);
                textView_m_status.setText("Статус");
                textView_m_status_value.setText("ОШИБКА возьми "+hint);
                textView_m_status.setBackgroundColor( Color.rgb(200,150,150));
                textView_m_status_value.setBackgroundColor(Color.rgb(200,150,150));
            }
        }
        textView_code.setText(dataMatrixCode);
        textView_barcode.setText(goodBarcode);
    }

    public void playOk(){
        // Full left and right volume, priority 0, no loop, normal rate.
        soundPool.play(this.soundIdShot, 1, 1, 0, 0, 1);
    }
    public void playError(){
        soundPool.play(this.soundIdError, 1, 1, 0, 0, 1);
    }

    /**
     * Reports the message both as a notification with default sound and vibration and as a short
     * toast.
     */
    public void sayErr(String s){
        Intent intent = new Intent( );
        PendingIntent pi=PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        builder.setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(s)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // OR-ing adds sound and vibration without clearing other default flags.
        notification.defaults|= Notification.DEFAULT_SOUND;
        notification.defaults|= Notification.DEFAULT_VIBRATE;
        // Reusing NOTIFY_ID replaces any earlier error notification instead of stacking a new one.
        notificationManager.notify(NOTIFY_ID,notification);
        Toast.makeText(getApplicationContext(),s, Toast.LENGTH_SHORT).show();
    }
    public void sayAnything(String s){
        Toast.makeText(getApplicationContext(),s, Toast.LENGTH_SHORT).show();
    }


    /**
     * If parsing throws, goodInfo keeps its previous value and only the format error is shown.
     */
    public void getcodeinfo_createcode(String string) {
        try {
            Type goodinfo = new TypeToken<GoodInfo>() {
            }.getType();
            goodInfo = new Gson().fromJson(string, goodinfo);
            updateViews();
            playOk();
        } catch (Exception e) {
            sayErr("ошибка формата");
        }
    }

    /**
     * Sounds success only when the reply says the item is marked; otherwise raises an error
     * carrying the hint after the | in sex.
     */
    public void markCode(String string) {
        try {
            Type goodinfo = new TypeToken<GoodInfo>() {
            }.getType();
            goodInfo = new Gson().fromJson(string, goodinfo);
            // An empty reply, as after a failed request, makes Gson return null, so this line
            // throws and the format error is shown.
            if(goodInfo.marked){
                playOk();
            }else{
                int i = goodInfo.sex.indexOf("|");
                String hint=goodInfo.sex.substring(i+1);
                sayErr("Возьми "+hint);

            }
            updateViews();
        } catch (Exception e) {
            sayErr("ошибка формата");
        }
    }

    //обработка ответа сервера по типу запроса
    public void doingAfterAsSync(String page) {
        // The page name is the fifth execute argument, carried back through whatDo; an unknown
        // name only redraws.
        switch (page) {
            case "getcodeinfo":
                getcodeinfo_createcode(http_result);
                break;
            case "createcode":
                getcodeinfo_createcode(http_result);
                break;
            case "markCode":
                markCode(http_result);
                break;
        }
        updateViews();
    }

    private void barcodeScanned(String decodedData) {
        // Once a reply is shown, the next scan starts a new pair; before that, a rescan of the
        // same kind just overwrites that code.
        if(goodInfo!=null){
            goodInfo=null;
                goodBarcode="";
                dataMatrixCode="";
        }
        //длинный код считаем DataMatrix, короткий - штрих-кодом товара
        if(decodedData.length()>20){
            dataMatrixCode=decodedData;
        }else{
            goodBarcode=decodedData;
        }
        // The first scan of a pair only redraws; the second completes it and sends the request.
        if(goodBarcode.length()!=0&&dataMatrixCode.length()!=0) {
            // A new task each time, because an AsyncTask instance can be executed only once.
            AsTaskHTTPRequest asTaskHTTPRequest= new AsTaskHTTPRequest();
            try {
                if (mustCreateCodeIn1C) {
                    JSONObject json = new JSONObject();
                    json.put("barcode", goodBarcode);
                    json.put("code", dataMatrixCode);
                    json.put("mark", mustCreateCodeIn1C);
                    //methodHTTP, адрес, user_password, json, page
                    asTaskHTTPRequest.execute("POST", base_path + "/markCode", user_password, json.toString(), "markCode");

                }
            }catch (Exception e){
                // Covers JSON building and task start; network errors are caught inside the task
                // and end as an empty result.
                sayErr("ошибка отправки");
            }
        }
        updateViews();
    }

    protected String getBooleanInRussian(boolean s){
        if(s){
            return "ДА";
        }else{
            return "нет";
        }
    }

    /**
     * Runs one HTTP request off the main thread and passes the body back to the activity on the
     * main thread.
     */
    public class AsTaskHTTPRequest extends AsyncTask<String, Void, String> {
        public AsTaskHTTPRequest(){
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty on any failure, including a status of 300 or above, which
            // BasicResponseHandler turns into an exception.
            String result="";
            // Parameters by position: method, URL, credentials, JSON body, page name.
            String methodHTTP=params[0];
            String  pathToPage=params[1];
            String  userPassword=params[2];
            String  json=params[3];
            whatDo = params[4];
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpRequestBase httpRequest;
                if(methodHTTP.equals("GET")){
                    httpRequest=new HttpGet(pathToPage);
                }else if(methodHTTP.equals("POST")){
                    // POST sends the JSON as UTF-8 bytes; GET sends no body.
                    httpRequest=new HttpPost(pathToPage);
                    ((HttpPost) httpRequest).setEntity(new ByteArrayEntity(json.getBytes("UTF-8")));
                }else{
                    httpRequest=null;
                }
                // The credential string is Base64-encoded without line breaks for HTTP Basic
                // authentication.
                httpRequest.setHeader("Authorization", "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP));
                result = httpclient.execute(httpRequest, new BasicResponseHandler());

            }catch (Exception e){
                result="";

            }
            return result;
        }


        /**
         * AsyncTask runs doInBackground, which sets this, before onPostExecute reads it.
         */
        public String whatDo;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread, so the handlers called next may update views.
            MainActivity.this.http_result = s;
            doingAfterAsSync(whatDo);
        }
    }
}
