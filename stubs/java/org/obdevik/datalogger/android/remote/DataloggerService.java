/*
 * Stand-in for the Datalogger app's DataloggerService remote interface (that app's code can't be
 * had). Written from DECOService's calls: the interface and its Stub for a binder in the same
 * process, as a generated AIDL stub serves local callers.
 */
package org.obdevik.datalogger.android.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.obdevik.datalogger.android.core.model.Datum;

public interface DataloggerService extends IInterface {

	/**
	 * Hands a datum to the Datalogger.
	 */
	void put(Datum datum) throws RemoteException;

	/**
	 * Hands a datum to the Datalogger together with the uri of the file that holds its data.
	 */
	void putHasExternalData(Datum datum, String uri) throws RemoteException;

	/**
	 * The binder side of DataloggerService. A service extends it and returns it from onBind.
	 */
	public static abstract class Stub extends Binder implements DataloggerService {

		private static final String DESCRIPTOR =
				"org.obdevik.datalogger.android.remote.DataloggerService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the DataloggerService behind the binder, or null when the binder is null or
		 * holds no DataloggerService in this process.
		 */
		public static DataloggerService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface owner = binder.queryLocalInterface(DESCRIPTOR);
			if (owner instanceof DataloggerService) {
				return (DataloggerService) owner;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

	}

}
