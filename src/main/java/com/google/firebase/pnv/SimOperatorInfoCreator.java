/*
 * Rebuilds a SimOperatorInfo from a SafeParcel-encoded parcel. Field 1 is the slot index, field 2
 * is the operator name string and field 3 is the status int, and they are passed to the
 * constructor in that order. Fields are read until the end position from the object header, and
 * unknown ids are skipped.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SimOperatorInfoCreator implements Parcelable.Creator<SimOperatorInfo> {
    @Override
    public final SimOperatorInfo createFromParcel(Parcel parcel) {
        String simOperatorName = null;
        // Missing int fields stay 0, which a reader cannot tell apart from an explicit 0 written
        // by the sender.
        int simSlotIndex = 0;
        int simStatus = 0;
        int i = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Field 1 goes to the else branch below, and only ids other than 1 reach the switch.
            if(fieldId != 1) {
                switch(fieldId) {
                    case 2: {
                        simOperatorName = SafeParcelReader.createString(parcel, header);
                        break;
                    }
                    case 3: {
                        simStatus = SafeParcelReader.readInt(parcel, header);
                        break;
                    }
                    default: {
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                    }
                }
            }
            else {
                simSlotIndex = SafeParcelReader.readInt(parcel, header);
            }
        }

        // Confirms that reading ended exactly at the object's recorded end position.
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new SimOperatorInfo(simSlotIndex, simOperatorName, simStatus);
    }

    @Override
    public final SimOperatorInfo[] newArray(int n) {
        return new SimOperatorInfo[n];
    }
}
