/*
 * Collects a guest profile, validates it and returns it as a JSON string under the "guest" extra
 * with result code 0. Cancel returns result code 1 with the launching intent. Radio-button clicks
 * update the gender field, which is read when the JSON is built. validateInput checks fields in a
 * fixed order and stops at the first failure. It then moves focus and the soft keyboard to the
 * failing field through focusOnEditText.
 */
package com.pelvito.hangzhou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestActivity extends AppCompatActivity {
    @BindView(R.id.et_account)
    EditText et_account;
    @BindView(R.id.btn_submit)
    Button btn_submit;
    @BindView(R.id.btn_cancel)
    Button btn_cancel;
    @BindView(R.id.radioButtonMale)
    RadioButton radioButtonMale;
    @BindView(R.id.radioButtonFemale)
    RadioButton radioButtonFemale;
    @BindView(R.id.et_name)
    EditText et_name;
    @BindView(R.id.et_year)
    EditText et_year;
    @BindView(R.id.et_month)
    EditText et_month;
    @BindView(R.id.et_day)
    EditText et_day;
    @BindView(R.id.et_address)
    EditText et_address;
    @BindView(R.id.et_height)
    EditText et_height;
    @BindView(R.id.et_weight)
    EditText et_weight;
    @BindView(R.id.et_phone)
    EditText et_phone;
    /**
     * Changed only by the radio-button clicks, so a guest who never taps either option is sent as
     * "male".
     */
    private String gender="male";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);

        ButterKnife.bind(this);
        registerEvents();
    }

    private void registerEvents(){
        radioButtonMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender="male";

            }
        });

        radioButtonFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender="female";

            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller tells cancel from submit by these literal codes: 1 here, 0 on submit.
                setResult(1,getIntent());
                finish();

            }
        });



        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateInput()){
                    // Every value placed here is a string taken from the form, including height,
                    // weight and the birth date.
                    JSONObject object=new JSONObject();
                    try {
                            object.put("username",getUserName());
                            object.put("phone",getPhone());
                            object.put("address",getAddress());
                            object.put("sex",getSex());
                            object.put("born_date",getBirthday());
                            object.put("weight",getWeight());
                            object.put("height",getHeight());
                    }catch (JSONException e){

                    }
                    // The launching intent is reused as the result, so any extras it arrived with
                    // go back alongside the guest JSON.
                    Intent intent=getIntent();
                    intent.putExtra("guest",object.toString());
                    setResult(0,intent);
                    finish();

                }
            }
        });

    }

    /**
     * This is an else-if chain, so each check runs only when all earlier ones passed, and the
     * parseInt calls below see non-empty text. The year must be from 1912 to the current year as
     * formatted by "yyyy". The month must be 1 to 12, height 100 to 250 and weight 30 to 250, all
     * inclusive. Example: year 1990, month 2, day 30 passes the year and month checks, then
     * getDayOfMonth gives 28, so day 30 fails.
     */
    private boolean validateInput(){
        boolean pass=false;
        if(getUserName().length()==0){
            Toast.makeText(this,"姓名资料未填入",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_name);
        }

        else if(et_year.getText().length()==0 || et_month.getText().length()==0 || et_day.getText().length()==0){
            Toast.makeText(this,"出生日期资料未填入",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_year);

        }


        else if(Integer.parseInt(et_year.getText().toString())<1912 || Integer.parseInt(et_year.getText().toString()) > Integer.parseInt(DateFormat.format("yyyy", new Date()).toString())){
            Toast.makeText(this,"出生日期资料不符合规定",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_year);
        }
        else if(Integer.parseInt(et_month.getText().toString())>12 || Integer.parseInt(et_month.getText().toString()) < 1){
            Toast.makeText(this,"出生日期资料不符合规定",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_month);
        }
        else if(Integer.parseInt(et_day.getText().toString())>getDayOfMonth() || Integer.parseInt(et_day.getText().toString()) < 1){
            Toast.makeText(this,"出生日期资料不符合规定",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_day);
        }

        else if(getAddress().length()==0){
            Toast.makeText(this,"地址资料未填入",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_address);

        }
        else if(getHeight().length()==0){
            Toast.makeText(this,"身高资料未填入",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_height);
        }
        else if(getWeight().length()==0){
            Toast.makeText(this,"体重资料未填入",Toast.LENGTH_SHORT).show();
            focusOnEditText(et_weight);
        }

       else  if(Integer.parseInt(getHeight()) > 250 || Integer.parseInt(getHeight()) < 100){
           Toast.makeText(this,"身高资料不符合规定",Toast.LENGTH_SHORT).show();
           focusOnEditText(et_height);
        }
        else if(Integer.parseInt(getWeight()) > 250 || Integer.parseInt(getWeight()) < 30){
            focusOnEditText(et_weight);
            Toast.makeText(this,"体重资料不符合规定",Toast.LENGTH_SHORT).show();

        }
        else{
            pass=true;
        }

        return pass;
    }

    /**
     * GregorianCalendar months are zero-based, hence the -1. Building the date on day 1 lets
     * getActualMaximum return that month's length in that year, e.g. 2000-02 gives 29 and 1900-02
     * gives 28. It parses both fields, so it is called only after the year and month checks have
     * passed.
     */
    private int getDayOfMonth(){
       GregorianCalendar gregorianCalendar=new GregorianCalendar(Integer.parseInt(et_year.getText().toString()),Integer.parseInt(et_month.getText().toString())-1,1);
        return gregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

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

    private String getSex(){

        return gender;
    }

    private String getPhone(){
        return et_phone.getText().toString();
    }

    private String getBirthday(){
        // Joins the raw text with no zero padding: year 1990, month 3, day 7 gives "1990-3-7".
        return et_year.getText() + "-" + et_month.getText() + "-" + et_day.getText();
    }
    private String getAddress(){ return et_address.getText().toString();}
    private String getWeight(){ return et_weight.getText().toString();}

    private String getHeight(){ return et_height.getText().toString();}

    private String getAccount(){
        return et_account.getText().toString();
    }

    private String getUserName(){ return et_name.getText().toString();}
}
