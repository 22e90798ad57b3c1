/*
 * Receives an SMS retriever result over Binder and turns it into a call on the wrapped
 * SmsRetrieverCallback. The constructor registers this object under the result-callback interface
 * descriptor, so incoming transactions are checked against it. onTransact then reads an optional
 * Status from transaction 1 and rejects a parcel that still has unread bytes. It reports success
 * as a null result and failure as an exception built by StatusMapper.
 */
package app.common;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.sms.SmsRetrieverCallback;
import app.status.StatusMapper;

import com.google.android.gms.common.api.Status;

public final class SmsRetrieverCallbackStub extends Binder implements IInterface {
    public final SmsRetrieverCallback callback;

    public SmsRetrieverCallbackStub(SmsRetrieverCallback callback) {
        this.callback = callback;
        attachInterface(this, "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverResultCallback");
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0xFFFFFF are application transactions and must begin with the matching
        // interface token. Higher codes are offered to Binder's own handling first and fall
        // through only if it declines them.
        if (code <= 0xFFFFFF) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        // Only transaction 1 is understood; returning false tells the caller that any other code
        // was not handled.
        if (code != 1) {
            return false;
        }
        // A leading 0 marks a null Status.
        Parcelable.Creator<Status> creator = Status.CREATOR;
        Status status = data.readInt() == 0 ? null : creator.createFromParcel(data);
        int unread = data.dataAvail();
        // Leftover bytes mean the sender wrote more than this reader consumed, so the call fails
        // instead of acting on a partly read payload.
        if (unread > 0) {
            throw new BadParcelableException(com.google.android.gms.internal.mlkit_genai_speech.c_2.j(unread, "Parcel data not fully consumed, unread size: "));
        }
        // Both outcomes return true, so the transaction always counts as handled once the Status
        // is read.
        if (status.isSuccess()) {
            this.callback.onResult(null);
            return true;
        }
        this.callback.onError(StatusMapper.toException(status));
        return true;
    }
}
