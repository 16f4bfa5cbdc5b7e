/*
 * Lists the stored tracks, newest first, plays a chosen one with a MediaPlayer, and shows an
 * interstitial ad every seventh track that starts. reloadData copies DBManager's tracks into
 * listTrack, sorts them by "ts" in descending order and gives the list to the adapter. It runs in
 * onCreateView and again on each NewTrackEvent. Tapping a row calls playSong, which replaces the
 * player and sets cTrack. The play/pause image either starts cTrack again or stops the player.
 * onCreateView builds the adapter and text views that reloadData and playSong write to, so neither
 * may run before it.
 */
package cvqt.mp3player.musicdownload;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.DBManager;
import services.Events;
import services.MyApplication;
import services.Utils;

public class Mp3Fragment extends Fragment {
    private View myFragmentView;
    private ListView mListView;
    private ListMP3Adapter adapter = null;
    private ImageView mImgViewPlayPause = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * The song last passed to playSong, set before the player is created, so it holds the song
     * even when that song could not be opened.
     */
    private JSONObject cTrack = null;
    private TextView mainTextView = null;
    private TextView detailTextView = null;
    /**
     * Counts tracks that started playing since the last ad check; playSong keeps it in the range 0
     * to 6.
     */
    private int count = 0;
    /**
     * reloadData replaces this with a new list and gives the adapter the same reference, so a
     * clicked row position indexes the same song the row shows.
     */
    ArrayList<JSONObject> listTrack = new ArrayList<>();
    InterstitialAd mInterstitialAd;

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
    public void onNewTrackEvent(Events.NewTrackEvent event) throws JSONException {
        // The list is rebuilt from DBManager, not by adding the event's song, so it always matches
        // the stored tracks.
        reloadData();
    }

    private void reloadData() throws JSONException {
        listTrack = new ArrayList<JSONObject>();
        for(int i=0; i < DBManager.shared().tracks.length(); i++) {
            listTrack.add(DBManager.shared().tracks.getJSONObject(i));
        }
        // ts values are compared as strings, with rhs before lhs for newest first, e.g. "200"
        // sorts before "150"; a track missing ts compares as equal to every other track.
        Collections.sort(this.listTrack, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int results = 0;
                try {
                    String ts1 = lhs.getString("ts");
                    String ts2 = rhs.getString("ts");
                    results = ts2.compareTo(ts1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return results;
            }
        });

        // adapter is null until onCreateView, so reloadData is only called after the adapter is
        // built.
        adapter.listTrack = listTrack;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        mInterstitialAd = new InterstitialAd(getActivity());
        // The first ad starts loading here, so it has time to be ready by the seventh play.
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);


        myFragmentView = inflater.inflate(R.layout.fragment_mp3_player, container, false);
        mListView = (ListView) myFragmentView.findViewById(R.id.listMp3);
        adapter = new ListMP3Adapter(getActivity(), R.layout.list_local_song_item);
        mListView.setAdapter(adapter);
        try {
            reloadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mainTextView = (TextView) myFragmentView.findViewById(R.id.textViewMain);
        mainTextView.setText("");

        detailTextView = (TextView) myFragmentView.findViewById(R.id.textViewDetail);
        detailTextView.setText("");

        mImgViewPlayPause = (ImageView) myFragmentView.findViewById(R.id.imgViewPlayPause);
        mImgViewPlayPause.setSelected(false);
        mImgViewPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state stands for playing: unselected means stopped, so a tap starts
                // playback.
                if (mImgViewPlayPause.isSelected()==false) {
                    mImgViewPlayPause.setSelected(true);
                    mImgViewPlayPause.setImageResource(R.drawable.music_player_notification_pause);
                    if (cTrack != null) {
                        try {
                            // playSong builds a new player from the beginning, so this restarts
                            // the track instead of resuming it.
                            playSong(cTrack);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (mediaPlayer != null) {
                        // The stopped player is kept, and the next playSong stops and releases it
                        // before creating another.
                        mediaPlayer.stop();
                    }
                    mImgViewPlayPause.setSelected(false);
                    mImgViewPlayPause.setImageResource(R.drawable.music_player_notification_play);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rows and clicks use the same listTrack order, so this position gives the
                    // song shown in the tapped row.
                    JSONObject song = listTrack.get(position);
                    playSong(song);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return myFragmentView;
    }


    /**
     * Each play stops and releases the previous player and creates a new one for the song's
     * local_url. cTrack remembers the song so the play button can start it again.
     */
    private void playSong(JSONObject song) throws JSONException {
        // The old player is released whether it was playing or already stopped, so only one player
        // exists at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        cTrack = song;
        // MediaPlayer.create returns a player that is ready to start, or null if the file cannot
        // be opened.
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(song.getString("local_url")));
        if (mediaPlayer == null) {
            // The file is missing or unreadable, e.g. the system cleared the cache.
            mImgViewPlayPause.setSelected(false);
            mImgViewPlayPause.setImageResource(R.drawable.music_player_notification_play);
            Utils.showToastText(getActivity(), "Cannot play - " + song.getString("upload_name"));
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        mediaPlayer.start();
        mImgViewPlayPause.setSelected(true);
        mImgViewPlayPause.setImageResource(R.drawable.music_player_notification_pause);
        mainTextView.setText(song.getString("upload_name"));
        detailTextView.setText(song.getString("upload_description_plain"));
        // Only tracks that really started are counted, since a failed create returns earlier; e.g.
        // the seventh start takes count from 6 to 7, resets it to 0 and tries the ad.
        count++;
        if (count > 6) {
            count = 0;
            showInterstitial();
        }
    }

    /**
     * If the ad has not loaded, this turn is skipped. count is already reset, so the next attempt
     * comes seven plays later. An interstitial shows only once, so the next one is loaded after it.
     */
    private void showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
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
     * Rows come from the adapter's own listTrack, which reloadData replaces with each new sorted
     * list.
     */
    public class ListMP3Adapter extends ArrayAdapter {

        private Context mContext = null;
        private int layoutResourceId;
        public ArrayList<JSONObject> listTrack = new ArrayList<>();

        public ListMP3Adapter(Context context, int resource) {
            super(context, resource);
            layoutResourceId = resource;
            mContext = context;
        }

        @Override
        public @NonNull View getView(final int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }


            // position indexes the list set by reloadData, which is in newest-first order.
            JSONObject song = listTrack.get(position);
            TextView mMainTextView = (TextView) row.findViewById(R.id.textViewMain);
            TextView mDetailTextView = (TextView) row.findViewById(R.id.textViewDetail);
            try {
                mMainTextView.setText(song.getString("upload_name"));

                JSONArray files = song.getJSONArray("files");
                // With an empty files array the detail text is left as it was, which on a recycled
                // row is the previous song's text.
                if (files.length() > 0 ) {
                    JSONObject file = files.getJSONObject(0);

                    // The extension is trimmed and upper-cased, e.g. " mp3" becomes "MP3", then
                    // joined with the size and the "ps" value as "MP3 <size> - Length: <ps>".
                    String type = file.getJSONObject("file_format_info").getString("default-ext").trim().toUpperCase();
                    String duration = file.getJSONObject("file_format_info").getString("ps");
                    String filesize = file.getString("file_filesize").trim();
                    mDetailTextView.setText(type + " " + filesize + " - Length: " + duration);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ImageView imgMore = (ImageView) row.findViewById(R.id.imgMore);
            imgMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.imgMore:
                            // The popup is anchored to the tapped icon and inflated from the
                            // clipboard menu resource.
                            PopupMenu popup = new PopupMenu(MyApplication.getAppContext(), v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.clipboard_menu, popup.getMenu());
                            popup.show();

                            //registering popup with OnMenuItemClickListener
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        // Both menu items only show a toast naming the row
                                        // position; neither plays nor deletes the song.
                                        case R.id.play:
                                            Toast.makeText(MyApplication.getAppContext(), " Install Clicked at position  : " + position, Toast.LENGTH_LONG).show();
                                            break;
                                        case R.id.delete:
                                            Toast.makeText(MyApplication.getAppContext(), "Add to Wish List Clicked at position  : " + position, Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            break;
                                    }
                                    // Returning true marks every item click as handled, including
                                    // ones that match no case.
                                    return true;
                                }
                            });

                            break;
                        default:
                            break;
                    }
                }
            });
            return row;
        }

        @Override
        public int getCount() {
            // The row count follows the adapter's listTrack, so it changes only when reloadData
            // swaps the list.
            return listTrack.size();
        }
    }
}
