/*
 * Handles account login. Submit first checks the network, then validates the form, then calls
 * ApiService.doUserLogin with a progress dialog shown until either callback dismisses it. A
 * successful response is saved through RealmService together with the height and weight typed on
 * this form; those two values are not part of the login call. The forget-password button opens a
 * web page through an ACTION_VIEW intent. The submit listener is a field set at construction, so
 * it exists before registerEvents attaches it in onCreate.
 */
package com.pelvito.hangzhou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.service.RealmService;
import com.pelvito.hangzhou.utility.Utility;

import dmax.dialog.SpotsDialog;

import org.json.JSONObject;

/**
 * Login form; on success it stores the user and the entered height and weight, then returns
 * MainActivity.RESULT_SUCCEED; cancel returns MainActivity.RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {
    @BindView(R.id.et_account)
    EditText et_account;
    @BindView(R.id.et_password)
    EditText et_password;
    @BindView(R.id.btn_submit)
    Button btn_submit;
    @BindView(R.id.btn_cancel)
    Button btn_cancel;
    @BindView(R.id.btn_forget_password)
    Button btn_forget_password;
    @BindView(R.id.et_height)
    EditText et_height;
    @BindView(R.id.et_weight)
    EditText et_weight;
    private final String URL_FORGET_PASSWORD="https://web.healthapp.example/Forgot/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        registerEvents();
        // StrictMode exists from API 9, so the guard limits this to newer releases. The UI
        // thread's policy is replaced with one that permits all operations.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }





    }


    private void registerEvents(){
        // Submit uses the listener field defined at the end of the class; cancel and
        // forget-password use inline listeners.
        btn_submit.setOnClickListener(submitOnclickListener);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(MainActivity.RESULT_CANCELED);
                finish();
            }
        });

        btn_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FORGET_PASSWORD));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * As in the guest form, height and weight are checked for emptiness before parsing. After the
     * empty-account check only the first failing field is reported.
     */
    private boolean validateInput(){
        // pass starts true, and each failing check clears it, but the missing-"@" warning does
        // not. Example: account "abc", password "x", height 170 and weight 60 show the format
        // toast yet return true. Height must be 100 to 250 and weight 30 to 250, inclusive. Both
        // are parsed only after their emptiness checks have passed.
        boolean pass=true;
        if(getAccount().length()==0){
            focusOnEditText(et_account);
            Toast.makeText(this,"帐号资料未填入",Toast.LENGTH_SHORT).show();
            pass =false;
        }
        else {
            // a missing "@" only warns; the remaining checks still run
            if(!getAccount().contains("@")){
                focusOnEditText(et_account);
                Toast.makeText(this,"帐号格式不符",Toast.LENGTH_SHORT).show();

            }
            if(getPassword().length()==0){
                focusOnEditText(et_password);
                Toast.makeText(this,"密码资料未填入",Toast.LENGTH_SHORT).show();
                pass=false;
            }
            else if(getHeight().length()==0){
                focusOnEditText(et_height);
                Toast.makeText(this,"身高资料未填入",Toast.LENGTH_SHORT).show();
                pass=false;
            }

            else if(getWeight().length()==0){
                focusOnEditText(et_weight);
                Toast.makeText(this,"体重资料未填入",Toast.LENGTH_SHORT).show();
                pass=false;
            }

           else if(Integer.parseInt(getHeight()) > 250 || Integer.parseInt(getHeight()) < 100){
                focusOnEditText(et_height);
                Toast.makeText(this,"身高资料不符合规定",Toast.LENGTH_SHORT).show();
                pass= false;
            }
            else if(Integer.parseInt(getWeight()) > 250 || Integer.parseInt(getWeight()) < 30){
                focusOnEditText(et_weight);
                Toast.makeText(this,"体重资料不符合规定",Toast.LENGTH_SHORT).show();
                pass=false;
            }
        }


        return pass;
    }

    private String getAccount(){
        return et_account.getText().toString();
    }
    private String getPassword(){
        return et_password.getText().toString();
    }

    private String getWeight(){
        return et_weight.getText().toString();
    }

    private String getHeight(){
        return et_height.getText().toString();
    }

    /**
     * Focus is requested first so showSoftInput targets this field; SHOW_IMPLICIT is a request the
     * system may decline.
     */
    private void focusOnEditText(EditText view){

        view.requestFocus();
        InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }

    private View.OnClickListener submitOnclickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The network is checked before validation, so with no connection no field is checked
            // or focused.
            if(!Utility.checkNetworkState(LoginActivity.this)){
                Toast.makeText(LoginActivity.this,"網路不穩定，請保持網路暢通。",Toast.LENGTH_SHORT).show();
            }
            else if(validateInput()){
                // Declared final so both callbacks below can dismiss it once the request
                // completes.
                final AlertDialog dialog= new SpotsDialog(LoginActivity.this,"登录中");
                dialog.show();
                // Only account and password go to the server. The callbacks run after this click
                // handler has returned.
                ApiService.getsInstance().doUserLogin(getAccount(), getPassword(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response carrying an "error" key is a refusal: the progress dialog
                        // closes, the server's reason is shown and the activity stays open.
                        if(!response.has("error")){
                            RealmService.saveUserToRealm(LoginActivity.this,response.toString());
                            // Height and weight are read from the form when the response arrives,
                            // not when the request was sent.
                            RealmService.setUserHeight(getHeight());
                            RealmService.setUserWeight(getWeight());

                            Log.e("tag","Height:"+RealmService.getHeight());
                            // The result is set before finish so the caller receives
                            // RESULT_SUCCEED when this screen closes.
                            setResult(MainActivity.RESULT_SUCCEED);
                            dialog.dismiss();
                            finish();

                        } else {
                            dialog.dismiss();
                            Toast.makeText(LoginActivity.this, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed request the dialog closes and the error goes to
                        // Utility.handleVolleyError; the activity stays open so the user can
                        // submit again.
                        dialog.dismiss();
                        Utility.handleVolleyError(LoginActivity.this,error);
                    }
                });
            }
        }
    };
}
