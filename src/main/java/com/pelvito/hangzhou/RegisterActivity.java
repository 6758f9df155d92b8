/*
 * Runs the sign-up screen, which first pairs a device and then sends the registration. onCreate
 * binds the views and wires the click listeners. It then starts PairActivity for a result.
 * onActivityResult keeps the returned hw_code and checks it with the server behind the progress
 * dialog; if pairing fails, the screen closes. On submit, the network is checked, validateInput
 * accepts or rejects the form at its first bad field, and a RegisterInfo built from the getters is
 * sent with hw_code through ApiService. The fields gender, hw_code and dialog are shared by these
 * listeners and callbacks.
 */
package com.pelvito.hangzhou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvito.hangzhou.model.RegisterInfo;
import com.pelvito.hangzhou.service.ApiService;
import com.pelvito.hangzhou.utility.Utility;

import dmax.dialog.SpotsDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Each view is null until ButterKnife.bind runs in onCreate, so no listener may be set before
     * that call.
     */
    @BindView(R.id.et_name) EditText et_name;
    @BindView(R.id.et_account) EditText et_account;
    @BindView(R.id.et_password) EditText et_password;
    @BindView(R.id.et_password_confirm) EditText et_password_confirm;
    @BindView(R.id.et_phone) EditText et_phone;
    @BindView(R.id.et_address) EditText et_address;
    @BindView(R.id.et_year) EditText et_year;
    @BindView(R.id.et_month) EditText et_month;
    @BindView(R.id.et_day) EditText et_day;
    @BindView(R.id.et_referral) EditText et_referral;
    @BindView(R.id.btn_submit) Button btn_submit;
    @BindView(R.id.btn_cancel) Button btn_cancel;
    @BindView(R.id.radioButtonMale) RadioButton radioButtonMale;
    @BindView(R.id.radioButtonFemale) RadioButton radioButtonFemale;
    @BindView(R.id.tvPolicy) TextView tvPolicy;
    @BindView(R.id.tvRules) TextView tvRules;
    /**
     * Progress dialog created in onCreate and shown by onActivityResult. The hw_code server
     * callbacks close it.
     */
    AlertDialog dialog;
    /**
     * Only the two radio click listeners change this value. If neither button is clicked, "male"
     * is sent as the sex.
     */
    private String gender = "male";
    /**
     * Stays empty until a successful pairing result arrives. The same value goes to checkQRCode
     * and to doUserRegister.
     */
    private String hw_code = "";

    /**
     * Request code that onActivityResult uses to recognise the PairActivity result.
     */
    private static final int REQUEST_PAIR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Must run before registerEvents and the two text listeners below, because they
        // dereference the bound fields.
        ButterKnife.bind(this);
        // Created before pairing starts, so it is ready when onActivityResult shows it.
        dialog = new SpotsDialog(this);
        registerEvents();
        // 開始配對動作
        startActivityForResult(new Intent(this,PairActivity.class),REQUEST_PAIR);
        tvRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a plain alert with the rules text. No action follows when it is closed.
                Utility.showAlertDialog(RegisterActivity.this,"\u4e3a\u4e86\u52a0\u5f3a\u63a8\u5e7f\u4e0e\u6559\u80b2\u4e2d\u533b\u7684\u4fdd\u5065\u77e5\u8bc6\u4e0e\u5065\u5eb7\u65b9\u6cd5\uff0c\u56e0\u6b64\u5efa\u7acb\u5bd3\u6559\u5a31\u4e50\u63a8\u5e7f\u7ade\u8d5b\u7cfb\u7edf\uff0c\u6ce8\u518c\u65f6\uff0c\u4e1a\u52a1\u4ee3\u8868\u5e10\u53f7\u53ef\u5411\u9500\u552eAllone275\u8bbe\u5907\u7684\u4eba\u5458\u53d6\u5f97\uff0c\u5f53\u4f7f\u7528\u8005\u6ce8\u518c\u6210\u529f\u65f6\uff0c\u5373\u6210\u4e3a\u5bd3\u6559\u5a31\u4e50\u63a8\u5e7f\u7ade\u8d5b\u4e2d\u7684\u4e1a\u52a1\u4ee3\u8868\uff0c\u540c\u65f6\u4e5f\u4e0e\u6ce8\u518c\u65f6\u6240\u8f93\u5165\u7684\u4e1a\u52a1\u4ee3\u8868\u5e10\u53f7\u5efa\u7acb\u5173\u7cfb\u5e76\u6210\u4e3a\u5176\u5e95\u4e0b\u7684\u7ec4\u5458\u3002\u5728\u529f\u80fd\u8bbe\u5b9a\u4e2d\u7684\u5bd3\u6559\u5a31\u4e50\u63a8\u5e7f\u7edf\u8ba1\u7cfb\u7edf\u53ef\u89c2\u770b\u4f7f\u7528\u8005\u5176\u5e95\u4e0b\u6709\u54ea\u4e9b\u7ec4\u5458\u3002");
            }
        });
        tvPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whichever app handles ACTION_VIEW for web
                // addresses.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy-policy/"));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Fills every field with fixed values that pass each check in validateInput. For example,
     * 2000, 12 and 3 give the birthday "2000-12-3". toggle only changes the checked state and does
     * not call the click listener, so gender keeps its current value.
     */
    private void setSampleData() {
        et_account.setText("tester@mail.example");
        et_address.setText("\u53f0\u7063");
        et_year.setText("2000");
        et_month.setText("12");
        et_day.setText("3");
        et_name.setText("Tester");
        et_password.setText("123456");
        et_password_confirm.setText("123456");
        et_phone.setText("0900000000");
        et_referral.setText("referrer@mail.example");
        radioButtonMale.toggle();
    }

    private void registerEvents() {
        // The radio listeners keep gender in step with the user's choice, because getSex reads the
        // field and not the buttons.
        radioButtonMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "male";
            }
        });
        radioButtonFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "female";

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without setting a result or sending anything.
                finish();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before validation, so an offline tap shows the network
                // toast even when the fields are empty.
                if(Utility.checkNetworkState(RegisterActivity.this)){
                    // On failure validateInput has already shown a toast and focused the field, so
                    // nothing else happens here.
                    if(validateInput()) {
                        // The account text is stored as the email, and the gender string as sex.
                        RegisterInfo info = new RegisterInfo();
                        info.realmSet$username(getUserName());
                        info.realmSet$phone(getPhone());
                        info.realmSet$email(getAccount());
                        info.realmSet$address(getAddress());
                        info.realmSet$referrals(getReferral());
                        info.realmSet$sex(getSex());
                        info.realmSet$password(getPassword());
                        info.realmSet$born_date(getBirthday());
                        // hw_code from pairing goes alongside the form data rather than inside
                        // RegisterInfo.
                        ApiService.getsInstance().doUserRegister(info,hw_code,new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The screen closes only when the user presses the dialog button,
                                // not when the response arrives.
                                Utility.showAlertDialogWithOnclickListener(RegisterActivity.this, "\u5df2\u5bc4\u51fa\u9a57\u8b49\u4fe1 \u60a8\u7684\u4fe1\u7bb1\uff0c\u8acb\u6536\u4fe1\u958b\u901a\u3002", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RegisterActivity.this.finish();
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors go to Utility.handleVolleyError and the screen stays
                                // open, so the user can correct the form and submit again.
                                Utility.handleVolleyError(RegisterActivity.this,error);
                            }
                        });
                    }
                }else{
                    Toast.makeText(RegisterActivity.this,"\u7f51\u8def\u8fde\u7ebf\u5f02\u5e38",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PAIR: {
                // Success is compared with MainActivity.RESULT_SUCCEED, not with the framework's
                // RESULT_OK.
                if (resultCode == MainActivity.RESULT_SUCCEED) {
                    // The code comes from the "hw_code" extra that the pairing screen returns.
                    hw_code = data.getStringExtra("hw_code");
                    // The dialog stays up until checkHwCodeWithServer has the server's answer.
                    dialog.show();
                    checkHwCodeWithServer();
                    Log.e("hw_code",hw_code);
                    // Leaving the switch here skips the failure alert below.
                    break;
                }
                // Any other result code, including a cancel, shows this alert. Pressing its button
                // closes the screen, so registration can't go on without a pairing.
                Utility.showAlertDialogWithOnclickListener(this, "\u6383\u63cf\u5931\u6557", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       finish();
                    }
                });
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Verifies hw_code with the server. On a network error or a response containing "error", the
     * progress dialog closes and the activity finishes. With no network it just closes.
     */
    private void checkHwCodeWithServer(){
        if(Utility.checkNetworkState(this)){
            ApiService.getsInstance().checkQRCode(hw_code, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success depends on whether the text "error" appears anywhere in the
                    // serialised response, values included. {"status":"ok"} passes; {"error":"x"}
                    // fails and the toast shows "x".
                    if(!response.toString().contains("error")){
                        if(dialog != null)
                            dialog.dismiss();
                    } else {
                        // optString gives an empty string when "error" appears only in a value and
                        // not as a key, so the toast can be empty.
                        Toast.makeText(RegisterActivity.this, response.optString("error"), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        RegisterActivity.this.finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utility.handleVolleyError(RegisterActivity.this,error);
                    dialog.dismiss();
                    RegisterActivity.this.finish();
                }
            });
        }else{
            Toast.makeText(RegisterActivity.this,"\u7f51\u8def\u8fde\u7ebf\u5f02\u5e38",Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure: name, referral, date presence,
     * year range, month, day, account, password, confirmation, address. Each failure shows a
     * toast, focuses that field and returns false. The phone field is not checked.
     */
    private boolean validateInput() {
        if (getUserName().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u59d3\u540d\u8d44\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_name);
            return false;
        } else if (getReferral().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u696d\u52d9\u4ee3\u8868\u8cc7\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_referral);
            return false;
        } else if(et_year.getText().length() == 0 || et_month.getText().length() == 0 || et_day.getText().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_year);
            return false;
        } else if (Integer.parseInt(et_year.getText().toString()) < 1912|| Integer.parseInt(et_year.getText().toString()) > Integer.parseInt(DateFormat.format("yyyy",new Date()).toString())) {
            Toast.makeText(RegisterActivity.this, "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u683c\u5f0f\u4e0d\u7b26\u5408\u89c4\u5b9a", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_year);
            return false;
        } else if (Integer.parseInt(et_month.getText().toString()) > 12 || Integer.parseInt(et_month.getText().toString()) < 1) {
            Toast.makeText(RegisterActivity.this, "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u4e0d\u7b26\u5408\u89c4\u5b9a", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_month);
            return false;
        } else if (Integer.parseInt(et_day.getText().toString()) > getDayOfMonth()|| Integer.parseInt(et_day.getText().toString()) < 1) {
            Toast.makeText(RegisterActivity.this, "\u51fa\u751f\u65e5\u671f\u8d44\u6599\u4e0d\u7b26\u5408\u89c4\u5b9a", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_day);
            return false;
        } else if (getAccount().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u5e10\u53f7\u8d44\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_account);
            return false;
        } else if (getPassword().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u5bc6\u7801\u8d44\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_password);
            return false;
        } else if (!getPassword().equals(getConfirmPassword())) {
            Toast.makeText(RegisterActivity.this, "\u5bc6\u7801\u786e\u8ba4\u4e0d\u4e00\u81f4", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_password_confirm);
            return false;
        } else if (getAddress().length() == 0) {
            Toast.makeText(RegisterActivity.this, "\u5730\u5740\u8d44\u6599\u672a\u586b\u5165", Toast.LENGTH_SHORT).show();
            focusOnEditText(et_address);
            return false;
        }
        return true;
    }

    /**
     * Builds the first day of the entered month and asks the calendar for that month's real
     * length, so leap years are handled.
     */
    private int getDayOfMonth() {
        // GregorianCalendar months are zero-based
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(et_year.getText().toString()),Integer.parseInt(et_month.getText().toString()) - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Moves focus to the field that failed and asks the input method to show the keyboard
     * implicitly.
     */
    private void focusOnEditText(EditText view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

    }

    private String getPasswordConfirm() {
        return et_password_confirm.getText().toString();
    }

    private String getSex() {
        return gender;
    }

    private String getReferral() {
        return et_referral.getText().toString();
    }

    private String getPhone() {
        return et_phone.getText().toString();
    }

    /**
     * Joins the raw text with no padding or trimming, so 1990, 5 and 7 give "1990-5-7".
     */
    private String getBirthday() {
        return et_year.getText() + "-" + et_month.getText() +"-" + et_day.getText();
    }

    private String getAddress() {
        return et_address.getText().toString();
    }

    private String getPassword() {
        return et_password.getText().toString();
    }

    private String getConfirmPassword() { return et_password_confirm.getText().toString(); }

    /**
     * Sent as the email in the RegisterInfo.
     */
    private String getAccount() {
        return et_account.getText().toString();
    }

    private String getUserName() {
        return et_name.getText().toString();
    }

}
