/*
 * Shows and reads aloud text that comes either from the launching intent or from a barcode scan.
 * Without EXTRA_TEXT, onCreate starts the capture activity, and the scan result fills the text
 * field and a separate spoken form. A scanned vCard is also handed to the contact screen. The
 * shared Speech instance is set up on demand with a speed taken from app settings. One callback
 * object toggles the stop button as speech starts and ends, and onPause stops any speech in
 * progress.
 */
package main.java.com.selvavia._new_ui.activities.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_share.Activity_Share;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.ShareHelper;

import net.gotev.speech.Speech;
import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.TextToSpeechCallback;

public class Activity_QRCode extends ActivityEx {

    EditText edContent;
    String mSpeechText;
    Button btnSpeakText, btnSpeakCode, btnStopSpeech;
    /**
     * Shared by both speak buttons; it shows the stop button while speech runs and hides it when
     * speech completes or fails.
     */
    private final TextToSpeechCallback mTtsCallback = new TextToSpeechCallback() {

        @Override
        public void customStart() {
            btnStopSpeech.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStart()
        {
            btnStopSpeech.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCompleted() {
            btnStopSpeech.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            btnStopSpeech.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_qrcode);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        edContent = findViewById(R.id.edContent);
        btnSpeakText = findViewById(R.id.btnSpeakText);
        btnSpeakCode = findViewById(R.id.btnSpeakCode);
        btnStopSpeech = findViewById(R.id.btnStopSpeech);
        btnSpeakText.setOnClickListener(view ->
        {
            try
            {
                initSpeech();
                btnStopSpeech.setVisibility(View.VISIBLE);
                // Each line break becomes a period followed by several blank lines, so every line
                // of the field is read as its own sentence.
                Speech.getInstance().say(
                        edContent.getText().toString().replace("\n", ". \r\n\r\n\r\n\r\n\r\n\r\n"), mTtsCallback);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        btnSpeakCode.setOnClickListener(view->
        {
            try
            {
                initSpeech();
                // Shown before say() so the stop button appears at once instead of waiting for the
                // engine's start callback.
                btnStopSpeech.setVisibility(View.VISIBLE);
                // mSpeechText is only set from the SPEECH_TEXT extra or from a scan result, so it
                // stays null when neither supplied it.
                Speech.getInstance().say(mSpeechText, mTtsCallback);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });

        btnStopSpeech.setOnClickListener(view->
        {
            try
            {
                btnStopSpeech.setVisibility(View.GONE);
                Speech.getInstance().stopTextToSpeech();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });

        // Text passed in by the caller is shown directly and skips scanning; SPEECH_TEXT is read
        // only in this branch.
        if(getIntent().hasExtra(Intent.EXTRA_TEXT))
        {
            edContent.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            if(getIntent().hasExtra("SPEECH_TEXT"))
                mSpeechText = getIntent().getStringExtra("SPEECH_TEXT");

            setTitle(R.string.contents); //is not from scanning, so show barcode is irrelevant
        }
        else
        {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            // Request code 12121 is the one onActivityResult checks to recognise a scan result.
            startActivityForResult(intent, 12121);
        }
        initSpeech();
    }


    /**
     * Returns early when a Speech instance already exists, so repeated calls from the buttons keep
     * the current engine and speed.
     */
    private void initSpeech()
    {
        try
        {
            if(Speech.getInstance() != null)
                return;
            SpeechAndVoice.initTTSIf(this);
            // Default speed of 0.3 is kept if reading the setting throws.
            float speechSpeedFixed = .3f;
            try
            {
                int SPEECH_SPEED = new Settings(context, Db).getSettingInt("SPEECH_SPEED", 50);
                // Subtracts 10 in integer math, then divides by 100.0: the default setting 50
                // gives (50 - 10) / 100.0 = 0.4, and a setting of 10 gives 0.0.
                speechSpeedFixed = (float) ((SPEECH_SPEED - 10) / 100.0);
            }
            catch (Exception e) {}
            try
            {
                Preferences.setVoiceSpeedAndVolume(speechSpeedFixed, 1.0f);
            }
            catch (Exception e) {e.printStackTrace();}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_qr_code, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        try
        {
            // Any exception here, such as there being no Speech instance yet, is caught so pausing
            // always reaches super.onPause.
            Speech.getInstance().stopTextToSpeech();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_copy:
                ShareHelper.copy(context, edContent.getText().toString(), "JOHNNYSAPP_QRCODE");
                break;
            case R.id.action_share:
                ShareHelper.shareVia(this, edContent.getText().toString(), ShareHelper.SHARE_VIA_APPS);
                break;
        }
        // Handled items still fall through to super, whose return value becomes the result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Every result other than a successful scan with data finishes the activity. This
            // includes the request-100 result when the vCard screen returns, so coming back from
            // it closes this screen too.
            if(requestCode == 12121)
            {
                if(resultCode == CommonStatusCodes.SUCCESS)
                {
                    if(data != null)
                    {
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        // The display value fills the field, while the raw value is what gets
                        // tested for a vCard header.
                        edContent.setText(barcode.displayValue);
                        if(barcode.rawValue.startsWith("BEGIN:VCARD"))
                        {
                            showVCardOptions(barcode.rawValue);
                        }
                        // The spoken form is derived from the display value, separately from the
                        // field text read by the other speak button.
                        mSpeechText = Activity_Share.ProcessNumbersSplit(barcode.displayValue, true);
                    }
                    else
                        finish();
                }
                else
                    finish();
            }
            else
                finish();
        }
        catch (Exception e)
        {
            Log.e("onActivityResult", e.toString());
        }
    }

    /**
     * Passes the raw vCard text under the "vcf" extra; its result comes back with request code
     * 100.
     */
    public void showVCardOptions(String vcf)
    {
        Intent intent = new Intent(this, Activity_VCF.class);
        intent.putExtra("vcf", vcf);
        startActivityForResult(intent, 100);
    }
}
