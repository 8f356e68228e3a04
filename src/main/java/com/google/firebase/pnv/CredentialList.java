package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of the support-info call (transaction 3): one SimOperatorInfo per SIM slot, field 1.
 * SimOperatorInfo has the wire layout of VerificationSupportResult (slot, carrier, reason).
 */
public final class CredentialList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CredentialList> CREATOR = new CredentialListCreator();

    private final List<SimOperatorInfo> items;

    public CredentialList(List<SimOperatorInfo> items) {
        this.items = items;
    }

    /**
     * The entries as the support results the SDK returns. An absent list gives an empty one.
     */
    public List<VerificationSupportResult> getResults() {
        List<VerificationSupportResult> results = new ArrayList<>();
        if (items != null) {
            for (SimOperatorInfo info : items) {
                results.add(new VerificationSupportResult(info.getSimSlotIndex(), info.getSimOperatorName(), info.getSimStatus()));
            }
        }
        return results;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeTypedList(dest, 1, items, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
