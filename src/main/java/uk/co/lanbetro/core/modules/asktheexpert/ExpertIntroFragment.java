/*
 * Intro screen for the ask-the-expert feature, with themed instructions and one button that opens
 * the question form. When the theme defines a privacy message, the button first needs a one-time
 * consent, which is stored as a flag in private SharedPreferences. Once the flag is set, or when
 * there is no privacy message, the button goes straight to the form.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class ExpertIntroFragment extends BaseFragment {

    private static final String PREFS = "ExpertPrefs";
    private static final String PREF_ACCEPTED_PRIVACY_TERMS = "PREF_ACCEPTED_PRIVACY_TERMS";

    @Override
    public void setupContentLayout(View v, Bundle savedInstance) {

        Button button = (Button) v.findViewById(R.id.button);
        Theme.getInstance().applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", button);
        button.setTextColor(Theme.getInstance().getColor("general.ui_button_primary_text_color"));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUserAcceptOfPrivacyTerms();
            }
        });

        ImageView image = (ImageView) v.findViewById(R.id.askExpertImage);
        Theme.getInstance().applyTintToImage("general.ui_ios_accent_tint_views", image);

        TextView instructions = (TextView) v.findViewById(R.id.instructions);
        instructions.setText(Theme.getInstance().getString("modules.ask_expert.intro"));
    }

    private void handleUserAcceptOfPrivacyTerms() {
        // With no privacy message in the theme, consent is skipped completely and no flag is
        // written.
        if (!Theme.getInstance().has("modules.ask_expert.privacy_message")) {
            proceedToForm();
            return;
        }

        // The flag stays set until app data is cleared.
        final SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        boolean hasAgreedToPrivacyTerms = prefs.getBoolean(PREF_ACCEPTED_PRIVACY_TERMS, false);
        if (hasAgreedToPrivacyTerms) {
            proceedToForm();
            return;
        }

        new AlertDialog.Builder(getContext())
                .setMessage(Theme.getInstance().getString("modules.ask_expert.privacy_message"))
                .setNeutralButton(Theme.getInstance().getString("modules.ask_expert.privacy_view_terms"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTerms();
                    }
                })
                .setPositiveButton(Theme.getInstance().getString("modules.ask_expert.privacy_consent"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before opening the form, so later taps skip the
                        // dialog; apply() saves it in the background.
                        prefs.edit().putBoolean(PREF_ACCEPTED_PRIVACY_TERMS, true).apply();
                        proceedToForm();
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .show();
    }

    private void proceedToForm() {
        Intent intent = new Intent(getActivity(), ExpertAskQuestionActivity.class);
        // The form opens as a new activity on top of this one, so going back returns to the intro.
        startActivity(intent);
    }

    private void showTerms() {
        String url = Theme.getInstance().getString("modules.ask_expert.privacy_url");
        // The terms URL comes from the theme and is passed to the shared URL handler with no extra
        // options.
        IntentBuilderKt.handleUrl(getActivity(), url, null);
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_intro;
    }

}
