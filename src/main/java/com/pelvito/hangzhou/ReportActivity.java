/*
 * Shows a report built from a JSON "data" extra and saves it as a PDF. onCreate picks an HTML
 * template from the assets by sex and loads it. It fills the template's ${...} placeholders and
 * shows the result in a WebView. The generate button converts that same HTML to a PDF in the
 * public Downloads folder, and only then enables the button that opens the file. The file name is
 * fixed once in onCreate from the guest or user record, the time and the serial, so every tap
 * writes to the same name. The storage permission is requested at start; when it is refused,
 * onRequestPermissionsResult only shows a toast.
 */
package com.pelvito.hangzhou;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PdfConverter;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.pelvito.hangzhou.model.GuessInfo;
import com.pelvito.hangzhou.model.User;
import com.pelvito.hangzhou.service.RealmService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    private final String TAG = ReportActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Intent intent = getIntent();

        // The same JSON string drives both the template choice and the placeholder values.
        String data = intent.getExtras().getString("data");

        // If the asset cannot be read, loadData returns an empty string and the screen shows an
        // empty page.
        String html = loadData(getReportUrl(data));

        // Declared final so the click listener can convert exactly the HTML that is displayed.
        final String finalContent = replaceKeyAndValue(data,html);
        WebView wbContent = findViewById(R.id.wvContent);
        // Overview mode and a wide viewport scale the page to the screen width, and zoom lets the
        // user enlarge it.
        wbContent.getSettings().setLoadWithOverviewMode(true);
        wbContent.getSettings().setUseWideViewPort(true);
        wbContent.getSettings().setSupportZoom(true);
        wbContent.getSettings().setBuiltInZoomControls(true);
        wbContent.loadData(finalContent,"text/html; charset=utf-8", "UTF-8");

        // Android 6.0 need permission to access external storage
        boolean permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // Request code 3 is matched in onRequestPermissionsResult. The request runs in the
        // background, and setup continues without waiting for the answer.
        if(!permissionCheck)
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
        Button btnGenerate = findViewById(R.id.btnGenerate);
        // Guest mode decides whether the name parts come from the guest record or the user record.
        boolean isGuestMode = RealmService.getGuestMode();
        final File directory =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String fileName ;
        if(isGuestMode){
            GuessInfo info = RealmService.getGuestFromRealm();
            // Guest name parts, in order: a "yyyy-MM-dd_HH_mm" stamp, the username, the serial,
            // then the birth date with "/" removed and a second "yyyyMMddHHmm" stamp joined
            // straight onto it. A birth date "1990/05/07" becomes "19900507".
            fileName = DateFormat.format("yyyy-MM-dd_HH_mm",new Date()) + "_"+ info.realmGet$username()+"_" +(RealmService.getSerial(this)) + "_"+info.realmGet$born_date().replace("/","")+DateFormat.format("yyyyMMddHHmm",new Date())+".pdf";
        }else {
            User user = RealmService.getUserFromRealm();
            // User name parts: a timestamp, the display name, the serial and the username.
            fileName = DateFormat.format("yyyy-MM-dd_HH_mm", new Date()) + "_" + user.getName() + "_" + (RealmService.getSerial(this))+"_"+ user.getUsername() + ".pdf";
        }
        final Button btnOpenFolder = findViewById(R.id.btnOpenFolder);
        // Disabled until a PDF has been generated, so there is no attempt to open a file that
        // doesn't exist yet.
        btnOpenFolder.setEnabled(false);
        btnGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PdfConverter pdfConverter = PdfConverter.getInstance();

                // If storage is not mounted, the tap does nothing and shows no message.
                if(isExternalStorageWritable()) {
                    // This path is built only for the toast; it points to the same location as
                    // filePath.
                    String pdfPath = directory.getPath() + "/" + fileName;
                    File filePath = new File(directory, fileName);
                    pdfConverter.convert(ReportActivity.this, finalContent, filePath);
                    Toast.makeText(ReportActivity.this,"\u62a5\u544a\u50a8\u5b58\u81f3:" + pdfPath,Toast.LENGTH_SHORT).show();
                    btnOpenFolder.setEnabled(true);
                }
            }
        });
        btnOpenFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the same path the generate button wrote to, from the shared directory
                // and fileName.
                File filePath = new File(directory, fileName);
                Intent target = new Intent(Intent.ACTION_VIEW);

                Intent intent = Intent.createChooser(target, "Open File");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri pdfUri = FileProvider.getUriForFile(ReportActivity.this, "com.pelvito.hangzhou.fileProvider", filePath);
                    target.setDataAndType(pdfUri, "application/pdf");
                }else{
                    target.setDataAndType(Uri.fromFile(filePath),"application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                }
                startActivity(intent);
            }
        });
    }


    /**
     * Prints the WebView through PdfPrint to an A4 page at 600 dpi with no margins. The file goes
     * to DCIM/PDFTest with a name based on the current time in milliseconds.
     */
    private void createPrintJob(WebView webView) {
        String jobName = getString(R.string.app_name) + " Document";
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM + "/PDFTest/");
        final PdfPrint pdfPrint = new PdfPrint(attributes);

        pdfPrint.print(webView.createPrintDocumentAdapter(jobName), path,
                "output_" + System.currentTimeMillis() + ".pdf");

    }

    /**
     * Hands the WebView to the system print service with default attributes, so the user picks the
     * printer or PDF output.
     */
    private void createWebPrintJob(WebView webView) {

        PrintManager printManager= (PrintManager)this.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter("test");
        String jobName = getString(R.string.app_name) + " Document";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Starts from report-template.html. If "sex" equals the one-character literal, that template
     * stays; any other value gives female-template.html. Bad JSON or a missing "sex" keeps the
     * default.
     */
    private String getReportUrl(String data) {
        String url = "report-template.html";
        try {
            JSONObject jsonObject = new JSONObject(data);
            String gender = jsonObject.getString("sex");
            if(gender.equals("\u7537"))
                url = "report-template.html";
            else
                url = "female-template.html";
        }catch (JSONException e){}
        return url;
    }

    private String replaceKeyAndValue(String dict,String html) {
        String finalString = html;
        try {
            // getString throws when a key is missing. The catch then skips all later replacements
            // and returns the HTML with only the earlier placeholders filled.
            JSONObject jsonObject = new JSONObject(dict);
            // dictionary : ${key} => json_field_key
            finalString = finalString.replace("${Name}", jsonObject.getString("name"));
            finalString = finalString.replace("${Age}",jsonObject.getString("age"));
            finalString = finalString.replace("${Sid}",jsonObject.getString("sid"));
            finalString = finalString.replace("${Sex}",jsonObject.getString("sex"));
            finalString = finalString.replace("${Address}",jsonObject.getString("address"));
            finalString = finalString.replace("${Telephone}",jsonObject.getString("phone"));
            finalString = finalString.replace("${Email}",jsonObject.getString("email"));
            finalString = finalString.replace("${Birthday}",jsonObject.getString("born"));
            finalString = finalString.replace("${Analysisdate}",jsonObject.getString("measuretime"));
            finalString = finalString.replace("${WCode}",jsonObject.getString("diseaseCode"));
            finalString = finalString.replace("${Height}",jsonObject.getString("height"));
            finalString = finalString.replace("${Weight}",jsonObject.getString("weight"));
            finalString = finalString.replace("${AirValue}", jsonObject.getString("AirValue"));
            // Each entry becomes a list item, so ["A","B"] becomes "<li>A</li><li>B</li>" in place
            // of ${Disease}.
            JSONArray acuArray = jsonObject.getJSONArray("ACUResult");
            String acuResult = "";
            for(int i = 0;i<acuArray.length();i++){
                acuResult+="<li>"+acuArray.get(i).toString()+"</li>";
            }
            finalString = finalString.replace("${Disease}",acuResult);
            // Each key K maps to an array: ${pK} gets its first element, and ${cK} gets its second
            // or an empty string. For example, "3": ["12","ok"] sets ${p3} to 12 and ${c3} to ok.
            // An empty array makes getString(0) throw and ends the filling.
            JSONObject cell274 = jsonObject.getJSONObject("cell274");
            Iterator<String> iter = cell274.keys();
            while(iter.hasNext()){
                String key = iter.next();
                String pKeyToReplace = "${p"+key+"}";
                String cKeyToReplace = "${c"+key+"}";
                JSONArray valueArray = cell274.getJSONArray(key);
                finalString = finalString.replace(pKeyToReplace,valueArray.getString(0));
                if(valueArray.length()>1){
                    finalString = finalString.replace(cKeyToReplace, valueArray.getString(1));
                }else{
                    finalString = finalString.replace(cKeyToReplace, "");
                }
            }

        }catch(JSONException e){
            Log.e("ERROR",e.toString());
        }

        return finalString;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 3 matches the request in onCreate. A grant needs no action here. A denial, or
            // an empty result after a cancelled request, shows the long toast.
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this,"The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * MEDIA_MOUNTED is the only state in which the storage can be both read and written.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    // retrieve html from asset
    public String loadData(String inFile) {
        // Returns an empty string if opening or reading the asset fails.
        String tContents = "";

        try {
            InputStream stream = getAssets().open(inFile);

            // The buffer size comes from available() and is filled by one read. The bytes are
            // decoded with the platform default charset.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        } catch (IOException e) {
        }

        return tContents;

    }
}
