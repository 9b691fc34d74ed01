package com.galrirex.musicals;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts named (under one action prefix) as they are delivered. */
final class Broadcasts
{
    private final AndroidHost host;
    private final String prefix;
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(AndroidHost host, String prefix, String... names) {
        this.host = host;
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The last broadcast of the name, or null. */
    Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((prefix + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    int count(String name) {
        return (int) received.stream().filter(b -> (prefix + name).equals(b.getAction())).count();
    }

    /** Runs the app until a broadcast of the name comes, and returns it. */
    Intent await(String name) {
        assertTrue(name, host.runUntil(() -> last(name) != null, 10000));
        return last(name);
    }

    void clear() {
        received.clear();
    }
}
