/*
 * Plays an audio file given by path in a dialog, with play/pause, a seek bar and elapsed and total
 * time labels. The MediaPlayer is created in onCreate, loaded and started in onActivityCreated,
 * and released in onDestroy. A Handler runs a Runnable every 100 ms that reads the position and
 * duration, formats both with TimeUtil and sets the bar on a 0 to 100 scale. Dragging the bar
 * stops these updates; on release, the bar value is turned back into a position, the player seeks
 * there, and the updates restart.
 */
package box.media.audiator.diag;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.TimeUtil;
import box.media.audiator.tools.UiUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class PlayerDialog extends DialogFragment implements MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    File file;

    ImageButton playButton;

    private MediaPlayer player;

    SeekBar seekBar;

    TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    View dialogView;

    private TimeUtil formatter;
    AdView adView;
    /**
     * The path is kept in the arguments so it is available again if the fragment is recreated.
     */
    public static PlayerDialog newInstance(String path) {

        PlayerDialog frag = new PlayerDialog();
        Bundle args = new Bundle(1);

        args.putString("PATH", path);
        frag.setArguments(args);
        return frag;


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        file = new File(getArguments().getString("PATH"));


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_player, null);
        adView = dialogView.findViewById(R.id.MyAdViewA03);


        playButton = dialogView.findViewById(R.id.diagPlay);
        playButton.setOnClickListener(this);
        playButton.setTag(false);

        seekBar = dialogView.findViewById(R.id.diagSeek);
        seekBar.setOnSeekBarChangeListener(this);


        titleText = dialogView.findViewById(R.id.diagTtl);

        titleText.setText(file.getName());


        currentTimeText = dialogView.findViewById(R.id.songCurrentDurationLabel);
        totalTimeText = dialogView.findViewById(R.id.songTotalDurationLabel);


        AdRequest adRequest = new AdRequest
                .Builder()
                .build();

        adView.loadAd(adRequest);


        adView.setAdListener(new AdListener() {


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                adView.setVisibility(View.GONE);
            }


        });

        builder.setView(dialogView);

        Dialog ret = builder.create();
        // Full screen at first; onStart narrows the height to the content once the dialog is
        // shown.
        ret.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        return ret;


    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        formatter = new TimeUtil();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // reset puts the player in the idle state that setDataSource requires. prepare is
            // synchronous and blocks the UI thread until the file is opened.
            player.reset();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();


            player.start();
            playButton.setImageResource(R.drawable.ic_play_prp_ii_off);

            seekBar.setProgress(0);
            // The bar counts on a 0 to 100 scale whatever the track length, and the updater and
            // seek handler convert to and from it.
            seekBar.setMax(100);
            startProgressUpdates();


        } catch (Exception e) {
            // When loading fails, the updater is never started; the dialog stays open and shows
            // only the error message.
            UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.play_error));
            e.printStackTrace();
        }
    }

    /**
     * The Handler binds to the looper of the thread that creates the fragment. The runnable
     * touches views, so that thread must be the main thread.
     */
    private Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                long total = player.getDuration();
                long position = player.getCurrentPosition();
                totalTimeText.setText(formatter.formatDuration(total));
                currentTimeText.setText(formatter.formatDuration(position));

                int percent = formatter.percentOf(position, total);
                seekBar.setProgress(percent);

                // Reschedules itself only after a pass that succeeds. An exception, such as
                // calling the player after release, ends the loop without a message.
                handler.postDelayed(this, 100);
            } catch (Exception e) {

            }
        }

    };

    public void startProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.diagPlay:
                if (player.isPlaying()) {
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_prp_ii_on);
                    ((ImageButton) v).setTag(false);
                    player.pause();
                } else {
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_prp_ii_off);
                    ((ImageButton) v).setTag(true);
                    player.start();
                }

                break;

            default:

                break;

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater during a drag so it does not move the thumb under the user's finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removes any pending updater before a new one is posted below, so only one update loop
        // runs.
        handler.removeCallbacks(progressUpdater);

        int totalTime = player.getDuration();
        // Turns the 0 to 100 progress back into a position within totalTime, which seekTo takes in
        // milliseconds.
        int currentPosition = formatter.applyPercent(seekBar.getProgress(), totalTime);
        player.seekTo(currentPosition);
        startProgressUpdates();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setImageResource(R.drawable.ic_play_prp_ii_on);
        // Puts the bar at its end when playback finishes.
        seekBar.setProgress(100);
    }
}
