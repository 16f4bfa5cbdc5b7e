package cvqt.mp3player.musicdownload;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: activity_main holds Mp3Fragment above DownloadsFragment.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
