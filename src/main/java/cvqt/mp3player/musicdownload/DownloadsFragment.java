/*
 * Queues song downloads that arrive on the event bus and lists them while they run.
 * onDownloadEvent reads the first entry of the song's "files" array and stores a target path and a
 * seconds timestamp into the song JSON. It then queues a request with the download manager and
 * appends a {request, song} map to the shared downloads list. The adapter draws that list and
 * attaches a status listener to each request: on completion the entry is removed, the song is
 * saved through DBManager and a NewTrackEvent is posted, and on failure the entry is dropped.
 * Events are received only after onStart, which follows onCreateView, so the adapter exists when
 * the handler calls it.
 */
package cvqt.mp3player.musicdownload;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.DBManager;
import services.Events;
import services.Utils;

public class DownloadsFragment extends Fragment {
    private View myFragmentView;
    private ListView mListView;
    private ListDownloadAdapter adapter = null;
    /**
     * Each entry maps "request" to its DownloadRequest and "song" to the song JSON, which now
     * carries local_url and ts; the event handler, the adapter and the status listeners all read
     * and change this one list, and its size is the row count.
     */
    private ArrayList<HashMap<String,Object>> downloads = new ArrayList<>();
    private ThinDownloadManager downloadManager = new ThinDownloadManager();

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(Events.DownloadEvent event) throws JSONException {
        // Only the first file is downloaded; a missing or empty "files" array throws JSONException
        // out of the handler before anything is queued.
        JSONObject fFile = event.file.getJSONArray("files").getJSONObject(0);
        String url = fFile.getString("download_url");
        Uri downloadUri = Uri.parse(url);
        // The path is the external cache dir, then "/", then file_id, then ".mp3", e.g. file_id 42
        // gives "<cache dir>/42.mp3"; Mp3Fragment later plays the song from this local_url.
        event.file.put("local_url", getActivity().getExternalCacheDir().toString() + "/" + String.valueOf(fFile.getInt("file_id")) + ".mp3");

        // Whole seconds as a decimal string, e.g. 5999 ms gives "5"; Mp3Fragment orders its track
        // list by this value, newest first.
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        event.file.put("ts", ts);

        // Built the same way as local_url, so the file is written where the player will look for
        // it.
        Uri destinationUri = Uri.parse(getActivity().getExternalCacheDir().toString() + "/" + String.valueOf(fFile.getInt("file_id")) + ".mp3");
        final DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadContext(getContext())
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {

                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        // This listener only logs progress; the row's text, progress bar and list
                        // removal are driven by the status listener set in getView.
                        Log.d("progress", String.valueOf(progress));
                    }
                });

        downloadManager.add(downloadRequest);

        HashMap<String,Object> dict = new HashMap<>();
        dict.put("request", downloadRequest);
        dict.put("song", event.file);
        // Appending to the end gives new downloads the last row.
        downloads.add(dict);
        // The adapter takes its count from downloads, so this call is what makes the new row
        // appear.
        adapter.notifyDataSetChanged();
        Utils.showToastText(getActivity(), "Downloading - " + event.file.getString("upload_name"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_downloads, container, false);
        mListView = (ListView) myFragmentView.findViewById(R.id.listDownloads);
        adapter = new ListDownloadAdapter(getActivity(), R.layout.list_downloads_item);
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return myFragmentView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * The ArrayAdapter's own item storage is never filled; getCount and getView read the
     * fragment's downloads list instead.
     */
    public class ListDownloadAdapter extends ArrayAdapter {

        private Context mContext = null;
        private int layoutResourceId;


        public ListDownloadAdapter(Context context, int resource) {
            super(context, resource);
            layoutResourceId = resource;
            mContext = context;
        }

        @Override
        public @NonNull View getView(final int position, final View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {
                // The cast relies on the context being an Activity, which holds because
                // onCreateView passes getActivity().
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }


            HashMap<String,Object> dictionary = downloads.get(position);

            final JSONObject song = (JSONObject) dictionary.get("song");
            final DownloadRequest request = (DownloadRequest) dictionary.get("request");

            final TextView mMainTextView = (TextView) row.findViewById(R.id.textViewMain);
            final TextView mDetailTextView = (TextView) row.findViewById(R.id.textViewDetail);
            final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
            try {
                mMainTextView.setText(song.getString("upload_name"));

                JSONArray files = song.getJSONArray("files");
                if (files.length() > 0 ) {
                    files.getJSONObject(0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each getView call sets a fresh listener on this row's request, bound to this row's
            // views and map; because rows are recycled, progress goes to the views bound by the
            // most recent getView for that request.
            request.setStatusListener(new DownloadStatusListenerV1() {
                @Override
                public void onDownloadComplete(DownloadRequest downloadRequest) {
                    // The entry is found by request rather than by the bound position, because
                    // positions shift as other downloads finish and leave the list.
                    for (int i = 0; i < downloads.size(); i++) {
                        HashMap<String,Object> dictionary = downloads.get(i);
                        DownloadRequest request = (DownloadRequest) dictionary.get("request");
                        final JSONObject song = (JSONObject) dictionary.get("song");
                        if (request.equals(downloadRequest) == true) {
                            // Removing inside the loop is safe here because the loop breaks right
                            // after, so no index is skipped.
                            downloads.remove(i);
                            try {
                                // The track is saved before the event is posted, since Mp3Fragment
                                // answers NewTrackEvent by reloading from DBManager.
                                DBManager.shared().addTrack(song);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            EventBus.getDefault().post(new Events.NewTrackEvent(song));
                            if (getActivity() == null) {
                                // Detached, e.g. by a rotation: the track is stored all the same.
                                break;
                            }
                            // The list refresh and toast are sent through runOnUiThread so they
                            // run on the main thread, whatever thread the callback arrives on.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    try {
                                        Utils.showToastText(getActivity(), "Download Completed - " + song.getString("upload_name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        }
                    }
                }

                @Override
                public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                    // Removes the map captured when this row was bound, so the failed download
                    // leaves the list.
                    downloads.remove(dictionary);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onProgress(DownloadRequest downloadRequest, final long totalBytes, final long downloadedBytes, final int progress) {
                    // A detached fragment has no activity to post to, so the update is skipped.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows downloaded and total bytes in readable units, and the bar
                            // takes the percentage the manager reports.
                            mDetailTextView.setText("Downloading (" + Utils.humanReadableByteCount(downloadedBytes, true) + "/" + Utils.humanReadableByteCount(totalBytes, true) + ")");
                            progressBar.setProgress(progress);
                        }
                    });
                }
            });
            return row;
        }

        @Override
        public int getCount() {
            // Keeps the row count in step with downloads, so every add or remove must be followed
            // by notifyDataSetChanged.
            return downloads.size();
        }
    }
}
