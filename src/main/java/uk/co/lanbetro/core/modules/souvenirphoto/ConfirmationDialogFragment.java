/*
 * newInstance packs the message, permissions, request code and refusal text into the fragment's
 * arguments, and onCreateDialog reads them back when the dialog is built, so they survive the
 * fragment being recreated. The positive button hands the permissions and code to
 * ActivityCompat.requestPermissions on the host activity, so the outcome arrives in that
 * activity's permission callback under the same request code.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import uk.co.lanbetro.core.localisation.Localiser;

/**
 * Explains a permission before asking for it: OK requests it through the activity, Cancel shows
 * the not-granted message.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreateDialog; a key changed in one place alone makes
     * the dialog read null.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * Create the dialog through this method; a fragment built otherwise has no arguments, and
     * getArguments then returns null in onCreateDialog.
     */
    public static ConfirmationDialogFragment newInstance(String message, String[] permissions, int requestCode,
                                                         String notGrantedMessage) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so both click listeners can read it after onCreateDialog has returned.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The AlertDialog dismisses itself after either button, so neither
                        // listener closes it.
                        ActivityCompat.requestPermissions(getActivity(), args.getStringArray(ARG_PERMISSIONS),
                                args.getInt(ARG_REQUEST_CODE));
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a toast: the activity gets no permission callback for a cancel, so
                        // any code waiting on that request code hears nothing.
                        Toast.makeText(getActivity(), args.getString(ARG_NOT_GRANTED_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }
}
