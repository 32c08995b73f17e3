/*
 * Fetches a JSON message from a server in the background and, when one arrives, hands it to the
 * activity's alert dialog. Creating the task starts it at once, so callers only construct it. The
 * response body is read fully as text; an empty body, a network failure or invalid JSON all yield
 * null, and a null result shows nothing. The activity is held weakly, so a closed activity can be
 * collected and the result is then dropped.
 */
package org.belrera.lppbus;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class BusDataTask extends AsyncTask<Void, Void, JSONObject> {

    private final WeakReference<BaseActivity> activityRef;
    private final int version;

    BusDataTask(BaseActivity activity, int version) {
        this.activityRef = new WeakReference<>(activity);
        this.version = version;

        execute((Void) null);
    }

    @Override
    protected JSONObject doInBackground(Void... values) {
        InputStreamReader reader = null;

        try {
            // The system property "lppbus.url" points the request at another server, e.g. a stand-in.
            // The query carries the data version and the device language code, e.g. "en".
            URL url = new URL(System.getProperty("lppbus.url", "https://www.bus-info.example/lppbus.php") + "?ver=" + version + "&locale=" + Locale.getDefault().getLanguage());

            reader = new InputStreamReader(url.openStream());
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; the chunks are joined
            // in the order read.
            while ((len = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, len);
            }

            String body = writer.toString().trim();
            if (body.isEmpty()) {
                return null;
            }

            return new JSONObject(body);
        } catch (Exception x) {
            // Errors are only logged; control falls through to the final return null, so no dialog
            // follows.
            Log.w("BUS", "lppbus.php", x);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException x) {
                    Log.w("BUS", "lppbus/close", x);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject data) {
        if (data == null) {
            return;
        }

        BaseActivity activity = activityRef.get();
        if (activity != null) {
            activity.showAlertDialog(data);
        }
    }
}
