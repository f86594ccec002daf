package main.java.com.selvavia._new_ui.module_memocard;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * First-use guide of the memo cards: one field per suggested card (account numbers, codes ...).
 * Every filled field is saved as a text card titled with its suggestion.
 */
public class Activity_MEMOcardWizard extends ActivityEx implements View.OnClickListener {

    private LinearLayout llCards;
    private final ArrayList<EditText> alFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_memocard_wizard);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        getWindow().setLayout((int) (dm.widthPixels * 0.96), WindowManager.LayoutParams.WRAP_CONTENT);

        try {
            llCards = findViewById(R.id.llCards);
            for (String title : getResources().getStringArray(R.array.memocard_wizard_titles)) {
                EditText edCard = new EditText(context);
                edCard.setHint(title);
                edCard.setTag(title);
                edCard.setSingleLine(true);
                edCard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                llCards.addView(edCard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                alFields.add(edCard);
            }
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAction1:
            case R.id.imgBtnClose:
                onBackPressed();
                break;
            case R.id.btnAction2:
                saveCards();
                break;
        }
    }

    private void saveCards() {
        try {
            MEMOcard memoCard = new MEMOcard(context, Db);
            int count = 0;
            for (EditText edCard : alFields) {
                String content = edCard.getText().toString().trim();
                if (TextUtils.isEmpty(content)) continue;
                memoCard.record.clear();
                memoCard.record.TITLE = edCard.getTag().toString();
                memoCard.record.CONTENT = content;
                memoCard.record.LASTDATE = DateUtils.getDateTime();
                memoCard.record.TYP = "M";
                if (memoCard.save() > 0) count++;
            }
            if (count == 0) {
                MsgHelper.ToastIt(context, R.string.msg_field_required);
                return;
            }
            hideFocus(llCards);
            setResult(RES_REFRESH);
            finish();
        } catch (Exception e) {
            Log.e("saveCards", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
