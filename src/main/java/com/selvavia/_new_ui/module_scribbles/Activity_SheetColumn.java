/*
 * Lets the user edit three sheet columns passed in the "COLUMNS" intent extra, then hands the
 * edited columns back to the caller. onCreate turns the extra into Table_SheetColumn objects and
 * fills three rows of name, type, width and visibility fields, plus one extended-width seek bar
 * shared by all columns. Each type field opens a picker that stores the type code in the field's
 * tag and shows its description as text. The save menu item runs saveColumns, which writes the
 * fields back into the same list objects and returns them with RESULT_OK under the same extra key.
 * Cancel and home finish without setting a result.
 */
package main.java.com.selvavia._new_ui.module_scribbles;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.module_scribbles.grid.ColumnTypes;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class Activity_SheetColumn extends ActivityEx {
    EditText edColumnName1, edColumnType1, edColumnWidth1;
    EditText edColumnName2, edColumnType2, edColumnWidth2;
    EditText edColumnName3, edColumnType3, edColumnWidth3;
    CheckBox cbColumnVisible1, cbColumnVisible2, cbColumnVisible3;
    CheckBox cbUseExtendedWidth;
    SeekBar  sbExtendedWidth;
    TextView tvExtendedWidthPercentage;
    /**
     * Indexes 0, 1 and 2 are read directly, so the list must hold at least three entries. A
     * shorter list throws in onCreate, and the catch there finishes the activity.
     */
    ArrayList<Table_SheetColumn> alColumns;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_sheets_columns);
        try {
            // If the extra is missing or is not an ArrayList, the exception is caught below and
            // the screen closes straight away.
            alColumns = Table_SheetColumn.fromBundle(this,(ArrayList)getIntent().getSerializableExtra("COLUMNS"));
            edColumnName1  = findViewById(R.id.edColumnName1);
            edColumnType1  = findViewById(R.id.edColumnType1);
            edColumnWidth1 = findViewById(R.id.edColumnWidth1);
            cbColumnVisible1 = findViewById(R.id.cbColumnVisible1);
            edColumnName2  = findViewById(R.id.edColumnName2);
            edColumnType2  = findViewById(R.id.edColumnType2);
            edColumnWidth2 = findViewById(R.id.edColumnWidth2);
            cbColumnVisible2 = findViewById(R.id.cbColumnVisible2);
            edColumnName3  = findViewById(R.id.edColumnName3);
            edColumnType3  = findViewById(R.id.edColumnType3);
            edColumnWidth3 = findViewById(R.id.edColumnWidth3);
            cbColumnVisible3 = findViewById(R.id.cbColumnVisible3);
            cbUseExtendedWidth = findViewById(R.id.cbUseExtendedWidth);
            tvExtendedWidthPercentage = findViewById(R.id.tvExtendedWidthPercentage);
            sbExtendedWidth    = findViewById(R.id.sbExtendedWidth);
            // The first column is always visible
            edColumnName1.setText(alColumns.get(0).COL_NAME);
            // The tag holds the type code and the text holds its description. saveColumns reads
            // only the tag, so each type field must get both.
            edColumnType1.setTag(alColumns.get(0).COL_TYPE);
            edColumnType1.setText(ColumnTypes.getTypeDesc(alColumns.get(0).COL_TYPE));
            edColumnWidth1.setText(""+alColumns.get(0).COL_WIDTH);
            cbColumnVisible1.setEnabled(false);
            cbColumnVisible1.setChecked(true);
            edColumnName2.setText(alColumns.get(1).COL_NAME);
            edColumnType2.setTag(alColumns.get(1).COL_TYPE);
            edColumnType2.setText(ColumnTypes.getTypeDesc(alColumns.get(1).COL_TYPE));
            edColumnWidth2.setText(""+alColumns.get(1).COL_WIDTH);
            cbColumnVisible2.setChecked(alColumns.get(1).COL_VISIBLE);
            edColumnName3.setText(alColumns.get(2).COL_NAME);
            edColumnType3.setTag(alColumns.get(2).COL_TYPE);
            edColumnType3.setText(ColumnTypes.getTypeDesc(alColumns.get(2).COL_TYPE));
            edColumnWidth3.setText(""+alColumns.get(2).COL_WIDTH);
            cbColumnVisible3.setChecked(alColumns.get(2).COL_VISIBLE);
            // Extended width is read only from the first column. A positive value checks the box:
            // for example, EXT_WIDTH 30 checks it, shows "30%" and sets the progress to 30. A
            // value of 0 leaves the box unchecked.
            cbUseExtendedWidth.setChecked(alColumns.get(0).EXT_WIDTH>0);
            tvExtendedWidthPercentage.setText(alColumns.get(0).EXT_WIDTH+"%");
            sbExtendedWidth.setProgress(alColumns.get(0).EXT_WIDTH);
            // The seek bar can be moved only while the box is checked. The click listener below
            // keeps this in step whenever the box is toggled.
            sbExtendedWidth.setEnabled(cbUseExtendedWidth.isChecked());
            edColumnType1.setOnClickListener(v->showTypeList(edColumnType1));
            edColumnType2.setOnClickListener(v->showTypeList(edColumnType2));
            edColumnType3.setOnClickListener(v->showTypeList(edColumnType3));
            cbUseExtendedWidth.setOnClickListener(v->sbExtendedWidth.setEnabled(cbUseExtendedWidth.isChecked()));
            sbExtendedWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // This also runs when setProgress is called, so the label follows programmatic
                // changes as well as drags.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {tvExtendedWidthPercentage.setText(progress+"%");}
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        catch (Exception e) {e.printStackTrace();finish();}
    }

    /**
     * Shows the descriptions from ColumnTypes.getTypeArray in a list dialog. Picking item `which`
     * sets the field text to that description and the tag to the code found by getDescType for it.
     * Cancel leaves both unchanged.
     */
    private void showTypeList(EditText ed) {
        try {
            final String[] typeDescs = ColumnTypes.getTypeArray();
            new AlertDialog.Builder(this)
                .setItems(typeDescs, (dialog, which) -> {
                    ed.setText(typeDescs[which]);
                    ed.setTag(ColumnTypes.getDescType(typeDescs[which]));
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
        }
        catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and cancel share one case and both just finish.
        switch (id) {
            case android.R.id.home:
            case R.id.action_cancel:
                finish();
            break;
            case R.id.action_save:
                saveColumns();
            break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        EditFx.hideFocus(context, edColumnName1);
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    private void saveColumns() {
        try {
            // Empty widths fall back to defaults
            if (edColumnWidth1.getText().toString().trim().equals("")) edColumnWidth1.setText("50");
            // Blank fields are written back with their defaults, so an all-blank form saves 50, 25
            // and 25. The defaults stay on screen even if a later parse fails.
            if (edColumnWidth2.getText().toString().trim().equals("")) edColumnWidth2.setText("25");
            if (edColumnWidth3.getText().toString().trim().equals("")) edColumnWidth3.setText("25");
            // All three widths are parsed before any column is changed. Text such as "4a" throws
            // NumberFormatException, shows the toast and leaves the list and the activity
            // untouched.
            int width1 = Integer.parseInt(edColumnWidth1.getText().toString().trim());
            int width2 = Integer.parseInt(edColumnWidth2.getText().toString().trim());
            int width3 = Integer.parseInt(edColumnWidth3.getText().toString().trim());
            int extendedWidth=0;
            // An unchecked box saves 0 whatever the seek bar shows. onCreate reads that 0 back as
            // unchecked.
            if (cbUseExtendedWidth.isChecked()) extendedWidth=sbExtendedWidth.getProgress();
            alColumns.get(0).COL_NAME = edColumnName1.getText().toString();
            // The tag was set in onCreate from COL_TYPE or later by the picker, so it carries the
            // type code and not the shown description.
            alColumns.get(0).COL_TYPE = edColumnType1.getTag().toString();
            alColumns.get(0).COL_WIDTH = width1;
            // Column one is stored as visible whatever its checkbox shows, in line with the
            // disabled, checked box set up in onCreate.
            alColumns.get(0).COL_VISIBLE = true;
            alColumns.get(0).EXT_WIDTH = extendedWidth;
            alColumns.get(1).COL_NAME = edColumnName2.getText().toString();
            alColumns.get(1).COL_TYPE = edColumnType2.getTag().toString();
            alColumns.get(1).COL_WIDTH = width2;
            alColumns.get(1).COL_VISIBLE = cbColumnVisible2.isChecked();
            // The same extended width goes to every column, though onCreate reads it back only
            // from the first.
            alColumns.get(1).EXT_WIDTH = extendedWidth;
            alColumns.get(2).COL_NAME = edColumnName3.getText().toString();
            alColumns.get(2).COL_TYPE = edColumnType3.getTag().toString();
            alColumns.get(2).COL_WIDTH = width3;
            alColumns.get(2).COL_VISIBLE = cbColumnVisible3.isChecked();
            alColumns.get(2).EXT_WIDTH = extendedWidth;
            Intent intent = new Intent();
            // The result uses the same "COLUMNS" key as the input extra, with the list converted
            // by toBundle.
            intent.putExtra("COLUMNS", Table_SheetColumn.toBundle(alColumns));
            setResult(RESULT_OK, intent);
            finish();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this, "Invalid column width", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {e.printStackTrace();}
    }
}
