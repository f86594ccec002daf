/*
 * Shows a filter dialog with from and to date fields, prefilled from the arguments, each changed
 * through a date picker that opens on its current text. OK reports true with both texts as they
 * stand, and the reset button reports false with two empty strings.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

public class DialogDateRange
{
    public static void show(Context context, String dateFrom,
                            String dateTo, AfterDialog afterDialog)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.label_filter_date);

        final View searchLayout = LayoutInflater.from(context).inflate(R.layout.ja_dialog_date_from_to, null);

        final EditText edDateRangeFrom = searchLayout.findViewById(R.id.edDateRangeFrom);
        final EditText edDateRangeTo   = searchLayout.findViewById(R.id.edDateRangeTo);
        edDateRangeFrom.setText(dateFrom);
        edDateRangeTo.setText(dateTo);

        edDateRangeFrom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateUtils.pickDate(null, edDateRangeFrom.getText().toString(), context,
                        (previousDate,pickedDate) -> {
                            // The field is rewritten only when the two values the picker hands
                            // back differ.
                            if (!previousDate.equals(pickedDate)) {
                                edDateRangeFrom.setText(pickedDate);
                            }
                        }
                );
            }
        });

        edDateRangeTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DateUtils.pickDate(null, edDateRangeTo.getText().toString(), context,
                        (previousDate,pickedDate) -> {
                            if (!previousDate.equals(pickedDate)) {
                                edDateRangeTo.setText(pickedDate);
                            }
                        }
                );
            }
        });

        builder.setView(searchLayout);
        // A back press or a touch outside closes the dialog without calling afterDialog at all.
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The dialog is dismissed first; the field texts are still read afterwards from
                // the views captured here.
                dialogInterface.dismiss();
                if(afterDialog!=null){
                    afterDialog.run(true,
                            edDateRangeFrom.getText().toString(),
                            edDateRangeTo.getText().toString());
                }
            }
        });

        builder.setNegativeButton(R.string.action_reset_filter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if(afterDialog!=null){
                    // Reset ignores the fields and reports false with empty strings.
                    afterDialog.run(false, "", "");
                }
            }
        });


        builder.show();
    }


    /**
     * confirmation is true only from OK, and then the dates are the field texts; otherwise they
     * are empty strings.
     */
    public interface AfterDialog {
        void run(boolean confirmation, String dateFrom, String dateTo);
    }
}
