/*
 * Screen where the user writes a question for an expert, may attach a photo and sends it all by
 * email. The question is edited in a separate text editor activity, and the photo comes from the
 * camera or the gallery, but only after camera permission is granted. The path is takePhotoTapped
 * to the permission check, then showTakePhotoAlert, then takePhoto or chooseExistingPhoto. Results
 * come back through onActivityResult, which fills mQuestionText, mSelectedPhotoUri and
 * mPhotoTaken. emailTapped reads that state to build a send intent with the question text and,
 * when present, the photo as an attachment.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;
import uk.co.lanbetro.core.theme.Theme;

public class ExpertAskQuestionFragment extends BaseFragment {
    /**
     * Tag under which the permission rationale dialog is added to the fragment manager.
     */
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Passed both to the rationale dialog and to requestPermissions, and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private TextView mQuestion;
    private String mQuestionText;
    private static int REQUEST_IMAGE_CAPTURE = 1;
    private static int REQUEST_IMAGE_FROM_GALLERY = 2;
    private static int REQUEST_SEND_EMAIL = 3;
    private static int REQUEST_EDIT_TEXT = 4;

    /**
     * Set only when a capture or gallery pick returns RESULT_OK, and checked by emailTapped to
     * decide whether to warn about sending without an image.
     */
    private boolean mPhotoTaken;
    private boolean mPermissionDeniedToUseCamera;

    /**
     * The photo to attach: a content URI returned by the picker, or else the fixed file URI from
     * getImageUri.
     */
    private Uri mSelectedPhotoUri;

    private Button mPhotoButton;
    private Button mEmailButton;


    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {
        Theme t = Theme.getInstance();

        ImageView header = (ImageView) v.findViewById(R.id.askExpertImage);
        t.applyTintToImage("general.ui_screen_heading_text_color", header);

        TextView title = (TextView) v.findViewById(R.id.textView);
        title.setText(Theme.getInstance().getString("modules.ask_expert.heading"));
        t.applyColorToTextView("general.ui_screen_heading_text_color", title);

        mQuestion = (TextView) v.findViewById(R.id.question);
        mQuestion.setText(Theme.getInstance().getString("modules.ask_expert.body_placeholder"));
        t.applyColorToTextView("general.ui_screen_body_text_color", mQuestion);

        mPhotoButton = (Button) v.findViewById(R.id.photoButton);
        // The photo button uses the secondary button colours and the email button the primary
        // ones, but both take the primary text colour.
        t.applyColorsToView("general.ui_button_secondary_normal_color",
                "general.ui_button_secondary_highlighted_color", mPhotoButton);
        mPhotoButton.setTextColor(Theme.getInstance().getColor("general.ui_button_primary_text_color"));
        mPhotoButton.setText(Theme.getInstance().getString("modules.ask_expert.photo_button"));

        mEmailButton = (Button) v.findViewById(R.id.emailButton);
        mEmailButton.setText(Theme.getInstance().getString("modules.ask_expert.email_button"));
        mEmailButton.setTextColor(Theme.getInstance().getColor("general.ui_button_primary_text_color"));
        t.applyColorsToView("general.ui_button_primary_normal_color",
                "general.ui_button_primary_highlighted_color", mEmailButton);

        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoTapped(view);
            }
        });

        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailTapped(view);
            }
        });

        // When the theme asks for text-only buttons, no images are added; otherwise the photo
        // button gets an image on each side and the email button only a trailing one.
        if (!Theme.getInstance().getBoolean("modules.ask_expert.text_only_buttons")) {
            addImagesToButton(mPhotoButton, R.drawable.photo, R.drawable.button_go);
            addImagesToButton(mEmailButton, 0, R.drawable.button_go);
        }

        // Tapping the question text opens the full editor and does not edit the text in place.
        mQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editQuestionTapped(view);
            }
        });

        // This finds the same askExpertImage view as the header, so the accent tint is applied
        // after the heading tint.
        ImageView image = (ImageView) v.findViewById(R.id.askExpertImage);
        Theme.getInstance().applyTintToImage("general.ui_ios_accent_tint_views", image);

        getActivity().setTitle(Theme.getInstance().getString("modules.ask_expert.title"));
    }

    public void takePhotoTapped(View view) {
        // The photo choice, including picking from the gallery, is reached only once camera
        // permission is held.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showTakePhotoAlert();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

            String confirmButton = Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_confirmation");
            String cancelButton = Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted");

            ConfirmationDialogFragment.newInstance(confirmButton,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION,
                    cancelButton)
                    .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            // Without rationale the system prompt is shown directly, and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    private void showTakePhotoAlert() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_title"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_body"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("expert_choose_from_photos"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseExistingPhoto();
                    }
                })
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_using_camera"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                })
                .show();
    }

    /**
     * Expects exactly one permission and one result, the camera request, and throws otherwise;
     * empty arrays (an interrupted request) count as a cancellation. On a grant it re-enters
     * takePhotoTapped, which now sees the permission and shows the photo choice. The null view is
     * unused there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length == 0) {
                return;
            }
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission");
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mPermissionDeniedToUseCamera = true;
                Toast.makeText(getContext(), Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted"), Toast.LENGTH_SHORT).show();
            } else {
                takePhotoTapped(null);
            }
        }
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to the file behind getImageUri and not to the
        // result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        // The capture is started only if some app can handle it, so on a device without a camera
        // app the tap does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void chooseExistingPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // Gallery pickers return their own URI in the result data, which onActivityResult prefers
        // over this output location.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

            Intent chooser = Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("expert_select_photo"));
            getActivity().startActivityForResult(chooser, REQUEST_IMAGE_FROM_GALLERY);
        }
    }

    public void emailTapped(View view) {
        // The text is trimmed, so a question of only whitespace, such as "  ", becomes "" and is
        // blocked.
        String text = mQuestionText != null ? mQuestionText.trim() : "";

        if (text.equals("")) {
            quickAlert(Localiser.INSTANCE.stringForIdentifier("expert_must_write_question"));
            return;
        }

        // Without a photo the user must confirm before sending, and with a photo the email is sent
        // straight away.
        if (!mPhotoTaken) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(Localiser.INSTANCE.stringForIdentifier("expert_send_without_image_question"));

            builder.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);
            builder.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_send"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEmail();
                }
            });
            builder.show();

        } else {
            sendEmail();
        }
    }

    public void editQuestionTapped(View view) {
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        // The editor is seeded with the current text, which is null before the first edit.
        intent.putExtra(TextEditorFragment.EXTRA_TEXT, mQuestionText);
        intent.putExtra(TextEditorFragment.EXTRA_HIDE_COLOR, true);

        getActivity().startActivityForResult(intent, REQUEST_EDIT_TEXT);
    }

    private Uri getImageUri() {
        // Always uses the same file name in the app's external files directory, so each capture
        // replaces the one before.
        File imageFile = new File(getActivity().getExternalFilesDir(null), "expert.jpg");

        // For API >= 24 we need to use a file provider for camera and pasteboards
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(imageFile);
        } else {
            // The authority is the package name plus ".provider" and has to match a FileProvider
            // declared in the manifest.
            return FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider",
                    imageFile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_FROM_GALLERY) && resultCode == Activity.RESULT_OK) {
            // A gallery pick returns its URI in the data, while a camera capture with EXTRA_OUTPUT
            // usually returns none, so the fixed file URI is used.
            if (data != null && data.getData() != null) {
                mSelectedPhotoUri = data.getData();
            } else {
                mSelectedPhotoUri = getImageUri();
            }
            mPhotoButton.setText(Localiser.INSTANCE.stringForIdentifier("expert_retake_photo"));
            mPhotoTaken = true;
        } else if (requestCode == REQUEST_EDIT_TEXT && resultCode == Activity.RESULT_OK) {
            mQuestionText = data.getStringExtra(TextEditorFragment.EXTRA_TEXT);
            // Whitespace-only text puts the prompt back in the view, but mQuestionText keeps the
            // whitespace, so emailTapped still rejects it.
            if (mQuestionText.trim().equals("")) {
                mQuestion.setText(Localiser.INSTANCE.stringForIdentifier("expert_write_your_question"));
            } else {
                mQuestion.setText(mQuestionText);
            }

        } else if (requestCode == REQUEST_SEND_EMAIL) {
            // Every result for the email request is passed on as a success flag, whatever its
            // result code.
            emailSent(resultCode == Activity.RESULT_OK);
        }
    }

    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        intent.setType("message/rfc822");
        if (mSelectedPhotoUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, mSelectedPhotoUri);
        }
        intent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s\n\n%s", Localiser.INSTANCE.stringForIdentifier("expert_email_body_start"), mQuestionText));
        intent.putExtra(Intent.EXTRA_SUBJECT, Theme.getInstance().getString("modules.ask_expert.email_subject"));
        // EXTRA_EMAIL takes an array of addresses, here just the one address from the theme.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Theme.getInstance().getString("modules.ask_expert.email_address")});

        Intent chooser = Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier("expert_choose_email_app"));

        startActivityForResult(chooser, REQUEST_SEND_EMAIL);

        // This reports success as soon as the chooser is launched, and onActivityResult may call
        // emailSent again once the result arrives.
        emailSent(true);
    }

    private void emailSent(boolean emailSentSuccessfully) {
        // Do nothing
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_question;
    }
}
