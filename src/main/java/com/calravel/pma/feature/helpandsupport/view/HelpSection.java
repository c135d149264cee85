/*
 * Holds one titled group of help entries and turns loosely typed action objects into click
 * handlers. Callers add entries with a title, an optional subtitle and an action of any type. The
 * Action resolver maps intents, activity classes, Uris, external links, email data, consumers and
 * navigation requests each to a consumer of the activity, and any other object to no action.
 * Entries are read back by position and count, and performAction runs the stored consumer with the
 * activity it is given.
 */
package com.calravel.pma.feature.helpandsupport.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.func.Consumer;
import com.calravel.commons.funx.Funx;
import com.calravel.component.ExternalLink;
import com.calravel.model.entity.EmailData;
import com.calravel.pma.common.android.data.Intents;
import com.calravel.pma.core.navigation.NavigationRequest;
import com.calravel.utils.DialogUtils;

import java.util.ArrayList;

import kotlin.text.StringsKt;

public class HelpSection {

    /**
     * Entries keep their insertion order, which is the display order; the starting capacity of 5
     * only sizes the list.
     */
    private final ArrayList<Item> items = new ArrayList<>(5);

    public final String title;

    HelpSection(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "HelpSection{" +
                "title='" + title + '\'' +
                ", items=" + items +
                '}';
    }

    public HelpSection add(Item item) {
        items.add(item);
        return this;
    }

    public HelpSection add(String title, String subtitle, Object action) {
        // Blank subtitles become null before the entry is built, so readers only need a null
        // check.
        return add(new Item(title, fixString(subtitle), action));
    }

    private static String fixString(final String subtitle) {
        // Returns null for null, empty or whitespace-only input; for example "  " gives null,
        // while " x " is kept unchanged.
        return subtitle != null && !StringsKt.isBlank(subtitle) ? subtitle : null;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public int size() {
        return items.size();
    }

    public static class Item {
        public final String title;
        public final String subtitle;
        /**
         * Null when resolve returns null, that is, when the action object was null or of no
         * recognized type; performAction then does nothing.
         */
        private final Consumer<Activity> action;

        public Item(String title, String subtitle, Object action) {
            this.title = title;
            this.subtitle = subtitle;
            // Resolution happens once, here, so an entry's behavior is fixed when the entry is
            // created.
            this.action = Action.resolve(action);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper("Help.Item")
                .addValue(title)
                .addValue(subtitle)
                .add("action", action)
                .toString();
        }

        public void performAction(Activity context) {
            if (action != null)
                action.accept(context);
        }
    }

    public static class Action {

        public static Consumer<Activity> resolve(Object object) {
            // Each branch wraps one accepted argument type in a consumer of the activity; an
            // object of any other type leaves the optional empty, and the result is null.
            return Funx.<Consumer<Activity>>match(object)
                    .is(Intent.class).yield(it -> {
                        return activity -> {
                            startIntent(activity, it);
                        };
                    })
                    .is(Class.class).yield(it -> {
                        return (Consumer<Activity>) activity -> {
                            startIntent(activity, new Intent(activity, it));
                        };
                    })
                    .is(Uri.class).yield(it -> {
                        return activity -> {
                            startIntent(activity, new Intent(Intent.ACTION_VIEW, it));
                        };
                    })
                    .is(ExternalLink.class).yield(it -> {
                        return activity -> {
                            startIntent(activity, it.intent());
                        };
                    })
                    .is(EmailData.class).yield(it -> {
                        return activity -> {
                            // Credentials are checked at click time, so an account set up after
                            // the screen was built is honored.
                            if (App.getSettings().getCredentialsProvider().isValidCredentials()) {
                                sendEmail(activity, it);
                            } else {
                                DialogUtils.showErrorDialog(activity, R.string.account_information_blank);
                            }
                        };
                    })
                    .is(Consumer.class).yield(it -> {
                        // A consumer is used directly through an unchecked cast; it must accept an
                        // Activity, or the click fails with a ClassCastException.
                        return (Consumer<Activity>) it;
                    })
                    .is(NavigationRequest.class).yield(it -> {
                        return activity -> {
                            App.ctx().getNavigation().getRouter().navigate(it);
                        };
                    })
                    .toJavaOptional()
                    .orElse(null);
        }

        private static void startIntent(final Activity context, final Intent intent) {
            // Checking resolution first avoids ActivityNotFoundException; when nothing can handle
            // the intent, a toast appears instead.
            if (intent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(intent);
            else
                App.toast("Can't handle action.");
        }
        private static void sendEmail(Activity context, EmailData email) {
            final Intent intent;
            intent = Intents.email(email.getMessage(), email.getRecipients(), email.getCc(), email.getBcc(),
                    email.getSubject(), null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The email intent is wrapped in a chooser titled with the email_send string, so the
            // user picks which app sends it.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send)));
        }

    }
}
