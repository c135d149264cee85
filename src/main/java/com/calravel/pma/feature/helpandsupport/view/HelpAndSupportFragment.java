/*
 * Builds a help and support screen as a list of titled sections, where clicking an entry runs an
 * action on the hosting activity. When the view is created, four section builders run in a fixed
 * order. They read string and boolean resources, station and account data from the app model, and
 * device details to decide which entries appear and what each one does. Actions go to HelpSection
 * as plain objects (navigation requests, email data, intents, activity classes, links or
 * consumers), and HelpSection turns them into click handlers. Sections are rebuilt on each view
 * creation, so entries controlled by settings reflect the values at that moment.
 */
package com.calravel.pma.feature.helpandsupport.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Joiner;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AboutActivity;
import com.calravel.activity.HelpActivity;
import com.calravel.app.BaseFragment;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.ExternalLink;
import com.calravel.model.entity.EmailData;
import com.calravel.pma.core.navigation.NavigationRequests;
import com.calravel.pma.feature.favorites.view.FavoriteSettingFragment;
import com.calravel.pma.feature.main.view.AccountSettingsFragment;
import com.calravel.pma.feature.messaging.view.TopicListFragment;
import com.calravel.pma.feature.tutorial.view.TutorialActivity;
import com.calravel.rbm.Credentials;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment's root view is the help list itself; while it is shown it sets the action bar title
 * and empties the options menu.
 */
public class HelpAndSupportFragment extends BaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_and_support, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView; any other root type fails this cast at
        // runtime.
        final RecyclerView listView = (RecyclerView) view;
        // Each click passes the host activity to the entry's action; requireActivity throws if the
        // fragment is no longer attached.
        listView.setAdapter(
            new HelpAdapter(createContent(), item -> item.performAction(requireActivity()))
        );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBar().setTitle(R.string.menu_help_and_support_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes menu items added by the activity or by other fragments, so this screen
        // shows no options menu.
        menu.clear();
    }

    private List<HelpSection> createContent() {
        // The capacity matches the four sections added below, and the order of these calls is the
        // order on screen.
        final ArrayList<HelpSection> items = new ArrayList<>(4);
        items.add(createSectionSettings());
        items.add(createSectionSupport());
        items.add(createSectionContact());
        items.add(createSectionAppInfo());

        return items;
    }

    @NonNull
    private HelpSection createSectionSettings() {
        final HelpSection section = new HelpSection(
                getString(R.string.help_and_support_section_settings)
        );

        section.add(
                getString(R.string.help_and_support_account_settings_title),
                getString(R.string.help_and_support_account_settings_subtitle),
                NavigationRequests.fragment(AccountSettingsFragment.class)
        );

        // The favorites and messaging-topic entries appear only when their feature switches are
        // on, so this section holds one to three entries.
        if (App.ctx().getResources().getBoolean(R.bool.favorites_settings_enabled))
            section.add(
                getString(R.string.help_and_support_favorites_title),
                getString(R.string.help_and_support_favorites_subtitle),
                NavigationRequests.fragment(FavoriteSettingFragment.class)
            );

        if (App.ctx().getCloudMessaging().isFeatureEnabled())
                section.add(
                    getString(R.string.help_and_support_cloud_messaging_topics_title),
                    getString(R.string.help_and_support_cloud_messaging_topics_subtitle),
                        NavigationRequests.fragment(TopicListFragment.class)
                );

        return section;
    }

    @NonNull
    private HelpSection createSectionSupport() {
        final String appName = App.getApplicationName();
        final String appVersion = App.getApplicationVersion();
        // skipNulls drops a null build field instead of writing "null"; if the model is null, the
        // result is just the first three words.
        final String deviceInfo = Joiner.on(" ").skipNulls().join(
            "Android", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL
        );
        // cc and bcc stay null when their address resource is empty, so the email has no copy list
        // rather than one blank address.
        final String[] cc;
        {
            final String ccEmail = getString(R.string.email_cc_support_address);
            if (!LangUtils.isEmpty(ccEmail))
                cc = new String[] { ccEmail };
            else
                cc = null;
        }
        final String[] bcc;
        {
            final String bccEmail = getString(R.string.email_bcc_support_address);
            if (!LangUtils.isEmpty(bccEmail))
                bcc = new String[] { bccEmail };
            else
                bcc = null;
        }
        // Without stored credentials, an empty username fills the subject, so formatting still
        // succeeds.
        final Credentials creds = getModel().getRegistration().getCreds().orElse(new Credentials("", ""));
        final String username = creds.username;

        final HelpSection section = new HelpSection(getString(R.string.email_support));
        section.add(
            getString(R.string.general_help),
            null,
            new EmailData(
                new String[]{getString(R.string.email_general_request_recipient)},
                cc,
                bcc,
                getString(R.string.email_general_request_subject, username, appName, appVersion, deviceInfo),
                getString(R.string.email_general_request_message)
            )
        );
        section.add(
            getString(R.string.feature_request),
            null,
            new EmailData(
                new String[]{getString(R.string.email_future_request_recipient)},
                cc,
                bcc,
                getString(R.string.email_future_request_subject, username, appName, appVersion, deviceInfo),
                getString(R.string.email_future_request_message)
            )
        );
        return section;
    }

    @NonNull
    private HelpSection createSectionContact() {
        final String stationEmail = App.ctx().model().getPrimaryStation().getFeedbackEmail();
        final String stationEmailSubject = App.ctx().model().getLiveSelectedStation().getFeedbackEmailSubject();
        final HelpSection section = new HelpSection(getString(R.string.contact_station));
        section.add(
            getString(R.string.help_email_the_station),
            getString(R.string.help_email_the_station_subtitle),
            new EmailData(stationEmail, stationEmailSubject, "")
        );

        // The call entry is added only when the primary station has a phone number; otherwise the
        // section holds just the email entry.
        final String phoneNumber = App.ctx().model().getPrimaryStation().getFeedbackPhone();
        if (LangUtils.isNotEmpty(phoneNumber)) {
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default category,
            // which an implicit startActivity needs; a null result means no dialer can take the
            // intent.
            final ResolveInfo resolveInfo = requireContext().getPackageManager().resolveActivity(dialIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // No dialer available: show the number and copy it to the clipboard instead
            final Object action;
            if (resolveInfo == null) {
                // The cast gives the lambda a target type because action is declared as Object;
                // HelpSection later recognizes it as a Consumer and runs it directly.
                action = (Consumer<Activity>) activity -> {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.help_call_the_station_no_app, phoneNumber))
                            .setPositiveButton("Ok", null)
                            .show();

                    final ClipboardManager clipboardManager = ContextCompat.getSystemService(activity, ClipboardManager.class);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Station's feedback phone", phoneNumber));
                };
            } else {
                // The intent is passed as it is; when clicked, HelpSection checks again that
                // something can handle it before starting it.
                action = dialIntent;
            }

            section.add(
                    getString(R.string.help_call_the_station),
                    getString(R.string.help_call_the_station_subtitle),
                    action
            );
        }
        return section;
    }

    private HelpSection createSectionAppInfo() {
        // About, privacy and terms are always added, and the tutorial and help entries depend on
        // boolean resources, so this section holds three to five entries.
        final boolean showTutorial = getResources().getBoolean(R.bool.showTutorial);
        final HelpSection section = new HelpSection(getString(R.string.application_information));
        // When clicked, an activity class becomes an explicit intent for that activity.
        section.add(
                getString(R.string.about),
                null,
                AboutActivity.class
        );
        if (showTutorial)
            section.add(
                    getString(R.string.tutorial_screen),
                    null,
                    TutorialActivity.class
            );
        if (getResources().getBoolean(R.bool.showHelpMenu))
            section.add(
                    getString(R.string.help),
                    null,
                    HelpActivity.class
            );
        // The privacy and terms URLs come from string resources and are parsed into Uris now, but
        // they are opened only on click, through the link's intent.
        section.add(
                getString(R.string.help_and_support_privacy_title),
                null,
                new ExternalLink(
                        Uri.parse(getString(R.string.help_and_support_privacy_url)),
                        false
                )
        );
        section.add(
                getString(R.string.terms_of_use),
                null,
                new ExternalLink(
                        Uri.parse(getString(R.string.terms_of_use_url)),
                        false
                )
        );
        return section;
    }

    private HelpSection createSectionDebugAppInfo() {
        throw new IllegalStateException("Don't use in release");
    }

}
