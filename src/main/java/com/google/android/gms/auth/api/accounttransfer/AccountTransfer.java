/*
 * Holds the static account-transfer Api descriptor, built from a client key and a client builder
 * under the name AccountTransfer.ACCOUNT_TRANSFER_API, plus two deprecated zzao instances.
 */
package com.google.android.gms.auth.api.accounttransfer;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.auth.zzao;

import tt.NeverNull;

public final class AccountTransfer {
    private static final Api.ClientKey zzd = new Api.ClientKey();
    private static final Api.AbstractClientBuilder zze = new zza();

    @NeverNull
    public static final Api zza = new Api("AccountTransfer.ACCOUNT_TRANSFER_API", zze, zzd);
    @Deprecated
    public static final zzao zzb = new zzao();
    @Deprecated
    public static final zzao zzc = new zzao();
}
