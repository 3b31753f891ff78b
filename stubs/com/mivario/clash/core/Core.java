package com.mivario.clash.core;

import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.mivario.clash.service.models.VpnOptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Stand-in for the Go proxy core (a native library in a release build, not part of this
 * checkout). It keeps what the services hand it (options, state, tun, DNS servers), takes the
 * packets that the apps write into the tun and counts the bytes passing each way; what the network
 * sends back comes in through deliver. It has no rules, so all its traffic counts as proxied. It
 * tells its event listener when a run starts and stops.
 */
public final class Core {
    public static final Core INSTANCE = new Core();

    /** The options of the current run, null while stopped. */
    public volatile VpnOptions options;
    /** Set once the start is committed. */
    public volatile boolean running;
    /** The tun of a VPN run, null for a proxy-only run. */
    public volatile ParcelFileDescriptor tun;
    /** The DNS servers of the preferred network, comma separated. */
    public volatile String dns = "";
    /** Takes the core's events (JSON), while the app listens. */
    public volatile Consumer<String> events;

    private final AtomicLong up = new AtomicLong();
    private final AtomicLong down = new AtomicLong();
    private long reportedUp;
    private long reportedDown;

    /** Starts a run with the options; tun is null for a proxy-only run. */
    public synchronized void start(VpnOptions options, ParcelFileDescriptor tun) {
        this.options = options;
        this.running = false;
        this.tun = tun;
        emit("started");
        if (tun != null) {
            Thread reader = new Thread(() -> read(tun), "core-tun");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public synchronized void stop() {
        options = null;
        running = false;
        tun = null;
        emit("stopped");
    }

    private void emit(String state) {
        Consumer<String> listener = events;
        if (listener != null) {
            listener.accept("{\"type\":\"state\",\"data\":\"" + state + "\"}");
        }
    }

    public void updateDns(String dns) {
        this.dns = dns;
    }

    /** The bytes that passed since the last call, as {"up":..,"down":..}. */
    public synchronized String getTraffic(boolean onlyTotal) {
        long u = up.get();
        long d = down.get();
        String json = "{\"up\":" + (u - reportedUp) + ",\"down\":" + (d - reportedDown) + "}";
        reportedUp = u;
        reportedDown = d;
        return json;
    }

    /**
     * Answers an action {"id","method","data"} with {"id","method","code","data"}: getTraffic gives
     * the traffic since the last call, getTotalTraffic all of it; code 1 for an unknown method.
     */
    public String invokeAction(String action) {
        JsonObject request = new Gson().fromJson(action, JsonObject.class);
        String method = request.has("method") ? request.get("method").getAsString() : "";
        JsonObject result = new JsonObject();
        result.add("id", request.get("id"));
        result.addProperty("method", method);
        result.addProperty("code", 0);
        if (method.equals("getTraffic")) {
            result.addProperty("data", getTraffic(false));
        } else if (method.equals("getTotalTraffic")) {
            result.addProperty("data", "{\"up\":" + up.get() + ",\"down\":" + down.get() + "}");
        } else {
            result.addProperty("code", 1);
            result.addProperty("data", "unknown method " + method);
        }
        return result.toString();
    }

    /** The network's side: a packet for the apps, written into the tun. */
    public void deliver(byte[] packet) throws IOException {
        ParcelFileDescriptor current = tun;
        if (current != null) {
            new FileOutputStream(current.getFileDescriptor()).write(packet);
            down.addAndGet(packet.length);
        }
    }

    /** Reads the apps' packets until the run stops or the tun is closed. */
    private void read(ParcelFileDescriptor from) {
        FileInputStream in = new FileInputStream(from.getFileDescriptor());
        byte[] packet = new byte[65535];
        try {
            while (tun == from) {
                int n = in.read(packet);
                if (n > 0) {
                    up.addAndGet(n);
                } else {
                    // Nothing to read now.
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The tun was closed.
        }
    }
}
