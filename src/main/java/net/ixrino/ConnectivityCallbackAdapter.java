/*
 * One NetworkCallback class serves three kinds of owner, selected by the kind field. Kind 0 feeds
 * a NetworkMonitor by posting transport lists to its handler, and kind 1 posts a NetworkStateTask
 * to the main thread, with true on availability and false on loss. Any other kind keeps a
 * ServiceContext's DnsPublisher network map current. In that case each change to the map is made
 * while holding the publisher's lock, only when its state is OPEN, and is followed by updateDns;
 * onAvailable creates a network's entry, and the later callbacks only update or remove it.
 */
package net.ixrino;

import kotlinx.coroutines.Job;

import connectivity.ConnectivityHolder;

import jobs.JobRegistry;

import app.network.DnsPublisher;
import app.network.LifecycleState;
import app.network.NetworkEntry;

import app.service2.ServiceContext;

import tasks.PostTask;

import delayed.RetryTask;

import netstate.NetworkStateTask;

import kotlin.Lazy;

import kotlin.collections.CollectionsKt;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mainthread.MainThread;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import service.DeferredAction;

public final class ConnectivityCallbackAdapter extends ConnectivityManager.NetworkCallback {
    /**
     * Selects the behaviour of every callback and also decides what owner is cast to, so the two
     * must match: a NetworkMonitor for 0 and a ServiceContext for the DNS case.
     */
    public final int kind;
    public final Object owner;

    public ConnectivityCallbackAdapter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0:
                NetworkMonitor owner = (NetworkMonitor) this.owner;
                // Capabilities are looked up for the network passed in, and its transports are
                // posted to the monitor's handler.
                ArrayList transports = ConnectivityHolder.transportsOf(((ConnectivityManager) owner.connectivityHolder.connectivityManager).getNetworkCapabilities(network));
                PostTask job = new PostTask(owner, transports, 3);
                owner.handler.post(job);
                return;
            case 1:
                NetworkStateTask job2 = new NetworkStateTask(this, true);
                MainThread.handler().post(job2);
                return;
            default:
                // Any kind other than 0 and 1 is treated as the DNS case.
                Intrinsics.checkNotNullParameter(network, "network");
                ServiceContext ownerContext = (ServiceContext) this.owner;
                DnsPublisher ownerPublisher = (DnsPublisher) ownerContext.dnsPublisher;
                JobRegistry ownerJobRegistry = (JobRegistry) ownerContext.jobRegistry;
                ownerJobRegistry.getClass();
                // The connectivity manager comes from a lazy value and may be null, in which case
                // priorityOf receives null capabilities.
                ConnectivityManager connectivityManager = (ConnectivityManager) ((Lazy) ownerJobRegistry.lazyConnectivityManager).getValue();
                NetworkCapabilities capabilities = connectivityManager != null ? connectivityManager.getNetworkCapabilities(network) : null;
                // Priority is computed before the publisher lock is taken, so the capability
                // lookup stays outside the lock.
                int priority = JobRegistry.priorityOf(capabilities);
                synchronized (ownerPublisher) {
                    if (ownerPublisher.state == LifecycleState.OPEN) {
                        Map map = ownerPublisher.networks;
                        java.util.List deadlineState = CollectionsKt.emptyList();
                        NetworkEntry netEntry = new NetworkEntry();
                        netEntry.priority = priority;
                        netEntry.deadline = 0L;
                        netEntry.addresses = deadlineState;

                        // put replaces any existing entry for this network, resetting its
                        // addresses to empty and its deadline to 0; in this class,
                        // onLinkPropertiesChanged is the callback that fills the addresses.
                        map.put(network, netEntry);
                        ownerPublisher.updateDns();
                    }
                }
                super.onAvailable(network);
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0:
                NetworkMonitor owner = (NetworkMonitor) this.owner;
                RetryTask job = new RetryTask(owner, 5);
                // Loss is not reported at once; instead a RetryTask runs on the monitor's handler
                // after 500 ms.
                owner.handler.postDelayed(job, 500L);
                return;
            case 1:
                NetworkStateTask job2 = new NetworkStateTask(this, false);
                MainThread.handler().post(job2);
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                DnsPublisher publisher = (DnsPublisher) ((ServiceContext) this.owner).dnsPublisher;
                synchronized (publisher) {
                    if (publisher.state == LifecycleState.OPEN) {
                        // Any linger job scheduled by onLosing is removed and cancelled, and the
                        // log line is written only when such a job existed.
                        Job scheduledTask = (Job) ((ConcurrentHashMap) publisher.lingerState.jobs).remove(network);
                        boolean cancelled;
                        if (scheduledTask == null) {
                            cancelled = false;
                        } else {
                            scheduledTask.cancel(null);
                            cancelled = true;
                        }
                        if (cancelled) {
                            publisher.logger.invoke("[net-observe] linger cancelled key=" + network + " reason=lost");
                        }
                        // updateDns runs even when the network had no entry.
                        publisher.networks.remove(network);
                        publisher.updateDns();
                    }

                }
                super.onLost(network);
                return;
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.kind) {
            case 0:
                NetworkMonitor networkMonitor = (NetworkMonitor) this.owner;
                networkMonitor.connectivityHolder.getClass();
                ArrayList list = ConnectivityHolder.transportsOf(networkCapabilities);
                PostTask postTask = new PostTask(networkMonitor, list, 3);
                networkMonitor.handler.post(postTask);
                return;
            case 2:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
                ServiceContext serviceContext = (ServiceContext) this.owner;
                DnsPublisher dnsPublisher = (DnsPublisher) serviceContext.dnsPublisher;
                ((JobRegistry) serviceContext.jobRegistry).getClass();
                // Priority comes from the capabilities passed in, so no connectivity manager
                // lookup is needed here.
                int priority = JobRegistry.priorityOf(networkCapabilities);
                synchronized (dnsPublisher) {
                    if (dnsPublisher.state == LifecycleState.OPEN) {
                        NetworkEntry networkEntry = (NetworkEntry) dnsPublisher.networks.get(network);
                        // Only networks already added by onAvailable are touched, and updateDns
                        // runs only if the priority actually changes; for example, an entry at
                        // priority 1 that receives priority 1 again causes no refresh.
                        if (networkEntry != null && networkEntry.priority != priority) {
                            networkEntry.priority = priority;
                            dnsPublisher.updateDns();
                        }
                    }
                }
                super.onCapabilitiesChanged(network, networkCapabilities);
                return;
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
                return;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        switch (this.kind) {
            case 2:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(linkProperties, "linkProperties");
                DnsPublisher dnsPublisher = (DnsPublisher) ((ServiceContext) this.owner).dnsPublisher;
                Iterable dnsServers = linkProperties.getDnsServers();
                Intrinsics.checkNotNullExpressionValue(dnsServers, "getDnsServers(...)");
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(dnsServers, 10));
                Iterator it = dnsServers.iterator();
                while (it.hasNext()) {
                    Object server = it.next();
                    Intrinsics.checkNotNull(server);
                    InetAddress inetAddress = (InetAddress) server;
                    String endpoint;
                    if (inetAddress instanceof Inet6Address) {
                        // Full uncompressed IPv6 form, bracketed for the port suffix.
                        Inet6Address inet6Address = (Inet6Address) inetAddress;
                        byte[] address = inet6Address.getAddress();
                        StringBuilder builder = new StringBuilder(39);
                        // Each of the 8 groups joins two address bytes into 16 bits, printed in
                        // hex without leading zeros and without :: compression; masking with
                        // 0xFF00 and 0xFF strips the sign extension of negative bytes. Example:
                        // fe80::1 with scope id 3 gives [fe80:0:0:0:0:0:0:1%3]:53.
                        for (int i = 0; i < 8; i++) {
                            String separator = ":";
                            int i2 = i << 1;
                            builder.append(Integer.toHexString(((address[i2] << 8) & 65280) | (address[i2 + 1] & 255)));
                            if (i >= 7) {
                                separator = "";
                            }
                            builder.append(separator);
                        }
                        // A scope id of 0 or less is left out.
                        if (inet6Address.getScopeId() > 0) {
                            builder.append("%");
                            builder.append(inet6Address.getScopeId());
                        }
                        endpoint = builder.toString();
                        Intrinsics.checkNotNullExpressionValue(endpoint, "toString(...)");
                        endpoint = new StringBuilder().append("[").append(endpoint).append("]:53").toString();
                    } else {
                        if (!(inetAddress instanceof Inet4Address)) {
                            // Only IPv4 and IPv6 are handled; any other InetAddress makes the
                            // whole callback throw before the publisher is touched.
                            throw new IllegalArgumentException("Unsupported Inet type "
                                    + String.valueOf(inetAddress.getClass()));
                        }
                        endpoint = ((Inet4Address) inetAddress).getHostAddress() + ":53";
                    }

                    arrayList.add(endpoint);
                }


                synchronized (dnsPublisher) {
                    if (dnsPublisher.state == LifecycleState.OPEN) {
                        NetworkEntry networkEntry = (NetworkEntry) dnsPublisher.networks.get(network);
                        if (networkEntry != null) {
                            // The new list replaces the previous addresses whole rather than being
                            // merged with them.
                            networkEntry.addresses = arrayList;
                            dnsPublisher.updateDns();
                        }
                    }
                }
                super.onLinkPropertiesChanged(network, linkProperties);
                return;
            default:
                super.onLinkPropertiesChanged(network, linkProperties);
                return;
        }
    }

    @Override
    public void onLosing(Network network, int i) {
        switch (this.kind) {
            case 2:
                Intrinsics.checkNotNullParameter(network, "network");
                DnsPublisher dnsPublisher = (DnsPublisher) ((ServiceContext) this.owner).dnsPublisher;
                synchronized (dnsPublisher) {
                    if (dnsPublisher.state == LifecycleState.OPEN) {
                        // Any earlier linger job for this network is cancelled first, so at most
                        // one is pending per network.
                        Job scheduledTask = (Job) ((ConcurrentHashMap) dnsPublisher.lingerState.jobs).remove(network);
                        if (scheduledTask != null) {
                            scheduledTask.cancel(null);
                        }
                        NetworkEntry networkEntry = (NetworkEntry) dnsPublisher.networks.get(network);
                        if (networkEntry != null) {
                            // The deadline is the clock value plus i, the longest time in
                            // milliseconds the system expects the network to last; for example,
                            // clock 10000 and i 3000 give 13000.
                            networkEntry.deadline = ((Number) dnsPublisher.clock.invoke()).longValue() + ((long) i);
                            dnsPublisher.updateDns();
                            // When i is 0 the deadline equals the current clock value and no job
                            // is scheduled; otherwise the DeferredAction is scheduled with delay i
                            // + 50, for example 3050 when i is 3000.
                            if (i > 0) {
                                dnsPublisher.lingerState.schedule(network, ((long) i) + 50, new DeferredAction(dnsPublisher, network, 1));
                                dnsPublisher.logger.invoke("[net-observe] linger scheduled key=" + network + " ttl=" + i);
                            }
                        }
                    }
                }
                super.onLosing(network, i);
                return;
            default:
                super.onLosing(network, i);
                return;
        }
    }
}
