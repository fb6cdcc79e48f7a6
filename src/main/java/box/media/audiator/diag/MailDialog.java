/*
 * Builds a feedback form with a subject spinner and a free-text field. Send places the selected
 * subject and the typed text in a plain-text send intent, addressed to a fixed recipient, and
 * starts an activity for it. Cancel dismisses the dialog; sending does not.
 */
package box.media.audiator.diag;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import box.media.audiator.mp3.volume.boost.music.R;

public class MailDialog extends DialogFragment implements  View.OnClickListener {

    EditText contentEdit;
    Spinner subjectSpinner;
    View dialogView;
    Button sendButton;
    Button cancelButton;
    /**
     * Set to this in onCreate, so the cancel listener can dismiss the dialog.
     */
    MailDialog self;

    public static MailDialog newInstance() {

        return new MailDialog();


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);


        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mail, null);
        sendButton = dialogView.findViewById(R.id.ok);
        cancelButton = dialogView.findViewById(R.id.cnc);
        contentEdit = dialogView.findViewById(R.id.diagMailContent);
        subjectSpinner = dialogView.findViewById(R.id.spin_sub);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = contentEdit.getText().toString();
                // The spinner must hold at least one entry. With none, getSelectedItem returns
                // null and toString throws.
                String subject = subjectSpinner.getSelectedItem().toString();

                Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
                mEmailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipient addresses, here a single one.
                mEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
                mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                mEmailIntent.putExtra(Intent.EXTRA_TEXT, content);
                // startActivity throws ActivityNotFoundException when no installed app handles
                // ACTION_SEND with text/plain.
                startActivity(mEmailIntent);


            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                self.dismiss();

            }
        });


        builder.setView(dialogView);

        return  builder.create();


    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.diagPlay:

                break;

            default:

                break;

        }


    }




}
