/*
 * Binder for a VpnService that attaches the service as its local interface. When a transaction is
 * not handled it logs this and calls handleDisconnect on the service, and a RemoteException is
 * logged and reported as unhandled.
 */
package com.mivario.clash.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import service.AppHolder;

import kotlin.jvm.internal.Intrinsics;

import app.service.ServiceRemote;

public final class VpnBinder extends Binder {
    public final VpnService vpnService;

    public VpnBinder(VpnService vpnService) {
        this.vpnService = vpnService;
        // ServiceRemote reaches the service through this binder's local interface.
        attachInterface(vpnService, ServiceRemote.DESCRIPTOR);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            boolean onTransact = super.onTransact(code, data, reply, flags);
            // super.onTransact returns false for codes the base Binder does not handle, which is
            // treated here as a disconnect.
            if (!onTransact) {
                AppHolder.logDebug("VpnService disconnected");
                this.vpnService.handleDisconnect();
                return false;
            }
            return onTransact;
        } catch (RemoteException e) {
            AppHolder.logDebug("VpnService onTransact " + e);
            return false;
        }
    }
}
