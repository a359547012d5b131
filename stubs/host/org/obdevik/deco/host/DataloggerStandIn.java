/*
 * Stand-in for the Datalogger app's service: the binder that bindService on
 * "org.obdevik.DATALOGGER_SERVICE" delivers. It keeps every datum it is given, and for those
 * handed over with external data the size of the file behind the uri, and reports them.
 */
package org.obdevik.deco.host;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.obdevik.datalogger.android.core.model.Datum;
import org.obdevik.datalogger.android.remote.DataloggerService;

public class DataloggerStandIn extends DataloggerService.Stub {

    /** What one put or putHasExternalData handed over. */
    public static class Received {
        public final Datum datum;
        public final String uri;
        /** Size of the file behind the uri, -1 without one. */
        public final long fileSize;

        Received(Datum datum, String uri) {
            this.datum = datum;
            this.uri = uri;
            this.fileSize = uri == null ? -1 : new File(Uri.parse(uri).getPath()).length();
        }
    }

    private final List<Received> received = new ArrayList<Received>();

    public synchronized void put(Datum datum) {
        received.add(new Received(datum, null));
    }

    public synchronized void putHasExternalData(Datum datum, String uri) {
        received.add(new Received(datum, uri));
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }
}
