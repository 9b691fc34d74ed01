/*
 * Runs one start of the app and prints what the screen shows at each stage. It restores saved
 * files from app.data into the app's files, optionally copies in a playlist under
 * Audioplayer.PLAYLIST_FILENAME, and starts listening to audio cache broadcasts. It then sets up
 * Audioplayer, settles and prints. A tap and then a long press follow when asked for, each
 * followed by a settle and a print. Finally it tears the activity down, stops the host and copies
 * the files back for the next start.
 */
package com.galrirex.musicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start runner (README): launches Audioplayer as Android would, through its lifecycle, and
 * prints what the screen shows. Input comes as system properties: app.playlist (a playlist file
 * handed to the app), app.tap and app.longpress (a row number, from 1, to tap or long-press). As a
 * device does, it keeps the app's files from one start to the next, in app.data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // The default data directory is target/app-data, used when app.data is not set.
        File data = new File(System.getProperty("app.data", "target/app-data"));
        copyFiles(data, host.app.getFilesDir());
        String playlist = System.getProperty("app.playlist", "");
        // An empty app.playlist keeps whatever playlist file the previous start left, while a
        // given file replaces it.
        if (!playlist.isEmpty()) {
            Files.copy(new File(playlist).toPath(),
                    host.app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The receiver is registered before the activity exists, so broadcasts sent while the
        // screen starts are printed too.
        listenToTheAudioCache(host.app);
        // setup() takes the activity through create, start and resume, as a launch does.
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        Audioplayer screen = controller.get();
        host.settle();
        print(screen);

        // row gives null for an absent property or a row not laid out, and the tap is skipped in
        // that case.
        View row = row(screen, System.getProperty("app.tap", ""));
        if (row != null) {
            // The row's item view is cast to TextView, so its text names the row in the output.
            System.out.println("> tap on " + ((TextView) row).getText());
            row.performClick();
            host.settle();
            print(screen);
        }
        row = row(screen, System.getProperty("app.longpress", ""));
        if (row != null) {
            System.out.println("> long press on " + ((TextView) row).getText());
            row.performLongClick();
            host.settle();
            print(screen);
        }
        // The activity ends before the host stops everything and before the files are copied back,
        // so the copy includes what the shutdown wrote.
        controller.pause().stop().destroy();
        host.stopAll();
        copyFiles(host.app.getFilesDir(), data);
    }

    /**
     * Copies plain files only, not directories, and overwrites same-named files.
     */
    private static void copyFiles(File from, File to) throws Exception {
        File[] files = from.listFiles(File::isFile);
        to.mkdirs();
        // listFiles gives null when the source directory does not exist, as on a first start, and
        // that case copies nothing.
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Prints the audio cache's broadcasts, and the download notification as it progresses. */
    private static void listenToTheAudioCache(Context context) {
        // One filter covers the downloader's PROGRESS broadcast and the five AudioCache
        // broadcasts.
        IntentFilter filter = new IntentFilter("com.example.musicals.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.example.musicals.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The name is the part after the last dot; for example
                // "...AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Progress is printed through the notification it updates rather than as a
                // broadcast line.
                if (name.equals("PROGRESS")) {
                    printNotifications(context);
                } else {
                    String error = intent.getStringExtra("com.example.musicals.extra.ERROR_MESSAGE");
                    // Prints "audio cache: NAME fromUri", adding the error message when there is
                    // one and " -> toPath" only for DOWNLOADED.
                    System.out.println("audio cache: " + name + " "
                            + intent.getStringExtra("com.example.musicals.extra.FROM_URI")
                            + (error != null ? " " + error : "")
                            + (name.equals("DOWNLOADED") ? " -> " + intent.getStringExtra("com.example.musicals.extra.TO_PATH") : ""));
                }
            }
        }, filter);
    }

    private static void printNotifications(Context context) {
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow lists every posted notification, and each prints as "title text
        // progress/max"; getInt gives 0 for a missing progress value.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    /**
     * The number counts from 1, so "2" selects adapter position 1. Text that is not a number makes
     * parseInt throw.
     */
    private static View row(Audioplayer screen, String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        RecyclerView list = screen.findViewById(R.id.track_list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(Integer.parseInt(number) - 1);
        // A row not laid out has no view holder and gives null.
        return holder == null ? null : holder.itemView;
    }

    private static void print(Audioplayer screen) {
        System.out.println("== " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Only rows the RecyclerView has laid out have a holder, and the others print as "(not
        // laid out)".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            System.out.println("  " + (i + 1) + ". "
                    + (holder == null ? "(not laid out)" : ((TextView) holder.itemView).getText()));
        }
        if (list.getAdapter().getItemCount() == 0) {
            System.out.println("  (no tracks)");
        }
        // the dialog the screen showed last, while it still holds it
        Integer dialogId = shadowOf(screen).getLastShownDialogId();
        Dialog dialog = dialogId == null ? null : shadowOf(screen).getDialogById(dialogId);
        if (dialog != null && dialog.isShowing()) {
            // ProgressDialog is tested first because it is a subclass of AlertDialog and would
            // otherwise print as a plain alert.
            if (dialog instanceof ProgressDialog) {
                System.out.println("dialog: (progress) " + shadowOf((AlertDialog) dialog).getMessage());
            } else if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                System.out.println(shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting the toasts keeps a later print from showing the same toast again.
            ShadowToast.reset();
        }
        printNotifications(screen);
    }
}
