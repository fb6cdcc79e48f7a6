/*
 * Lets the user pick a boost level and a post-processing option for a pending track, preview the
 * result, and save the choice to that track or to every pending track. The two spinners write
 * their positions into static indexes, and runBoost and applySettings use these to look up values
 * in StringArrays. The static boostApplied flag records that the preview file already matches
 * those indexes, and any spinner change clears it. Pressing play starts a BoostTask, which renders
 * the preview off the UI thread with the native boost call and then plays it through the dialog's
 * MediaPlayer. The player is created in onCreate and released in onDestroy.
 */
package box.media.audiator.diag;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import box.media.audiator.jni._INDEX_JNI;
import box.media.audiator.model.AudioTrack;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_ACTIVITY;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.playlist.BoostCardAdapter;
import box.media.audiator.tools.StringArrays;
import box.media.audiator.tools.UiUtils;
import box.media.services.WorkerService;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;

public class BoostEditorDialog extends DialogFragment implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Position in StringArrays.boostLabels and boostValues. It is static, so one value is shared
     * by every dialog instance, and the spinner listener keeps it equal to the chosen position.
     */
    static int volumeIndex = 0;
    /**
     * Position in StringArrays.ppLabels and ppValues, kept in the same way as volumeIndex.
     */
    static int optionIndex = 0;

    /**
     * True while the preview file holds a render of the current indexes. computeBoost skips
     * rendering when it is set.
     */
    public static boolean boostApplied = false;

    AudioTrack track;
    File file;

    Button playButton;
    private MediaPlayer player;
    ProgressBar progressBar;
    TextView titleText;

    View dialogView;
    Button okButton;
    Button cancelButton;

    ArrayAdapter<CharSequence> volumeAdapter;
    ArrayAdapter<CharSequence> optionAdapter;

    CheckBox allCheckBox;
    /**
     * Set to this in onCreate, so the anonymous listeners can dismiss the dialog.
     */
    BoostEditorDialog dialog;

    /**
     * Mirrors the "all" checkbox and is passed to applySettings when OK is pressed.
     */
    boolean applyToAll = false;
    AdView adView;

    private AppCompatSpinner volumeSpinner;
    private AppCompatSpinner optionSpinner;

    /**
     * The position indexes AudioTrack.cachedPending. It is kept in the arguments so it is
     * available again if the fragment is recreated.
     */
    public static BoostEditorDialog newInstance(int position) {

        BoostEditorDialog frag = new BoostEditorDialog();
        Bundle args = new Bundle(1);

        args.putInt("_SELECTED", position);
        frag.setArguments(args);
        return frag;


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The track is looked up by position each time the dialog is built, so the pending list
        // must still hold it at that index.
        track = AudioTrack.cachedPending.get(getArguments().getInt("_SELECTED"));
        file = new File(track.pathOld);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_editor, null);


        adView = dialogView.findViewById(R.id.MyAdViewA03);
        playButton = dialogView.findViewById(R.id.diagPlay);
        allCheckBox = dialogView.findViewById(R.id.check_all);
        volumeSpinner = dialogView.findViewById(R.id.spin_vol);
        optionSpinner = dialogView.findViewById(R.id.spin_opt);

        progressBar = dialogView.findViewById(R.id.diagProg);

        okButton = dialogView.findViewById(R.id.ok);
        cancelButton = dialogView.findViewById(R.id.cnc);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // BoostCardAdapter.instance is the adapter whose cards are redrawn after the
                // change.
                applySettings(BoostCardAdapter.instance, applyToAll);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyToAll = isChecked;


            }
        });

        volumeAdapter = new ArrayAdapter<CharSequence>(_INDEX_ACTIVITY.instance, R.layout.spinner_item, StringArrays.boostLabels);
        optionAdapter = new ArrayAdapter<CharSequence>(_INDEX_ACTIVITY.instance, R.layout.spinner_item_unbold, StringArrays.ppLabels);

        volumeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        optionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        volumeSpinner.setAdapter(volumeAdapter);
        optionSpinner.setAdapter(optionAdapter);

        volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> adapter) {

            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boostApplied = false;

                volumeIndex = position;

            }
        });

        optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> adapter) {

            }

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boostApplied = false;
                optionIndex = position;

            }
        });

        // Once the spinners are laid out, their listeners copy these stored positions into the
        // static indexes and clear boostApplied. A new dialog therefore starts from the track's
        // saved settings and renders afresh on its first play.
        volumeSpinner.setSelection(track.settings.volumeIndex);
        optionSpinner.setSelection(track.settings.optionIndex);

        playButton.setOnClickListener(this);
        playButton.setTag(false);
        titleText = dialogView.findViewById(R.id.diagTtl);


        titleText.setText(_INDEX_APPLICATION.appContext.getString(R.string.preview) + " " + _INDEX_APPLICATION.appContext.getString(R.string.prep_for) + " " + file.getName());

        builder.setView(dialogView);


        //GOOGLEADS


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


        Dialog ret = builder.create();
        // The window is first sized to full screen; onStart then narrows the height to the content
        // once the dialog is shown.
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

        dialog = this;

        // One player serves every preview in this dialog; playBoostedFile resets it before loading
        // each new render.
        player = new MediaPlayer();
        // Completion only restores the play icon.
        player.setOnCompletionListener(dialog);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {


            // Runs after onCreateDialog has bound playButton. Any exception here is only logged.
            playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.diagPlay:
                // A playing preview is paused. The next tap goes to the else branch and runs
                // BoostTask again, which resets the player, so playback starts over from the
                // beginning rather than resuming.
                if (player.isPlaying()) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
                    player.pause();
                } else {

                    // While WorkerService is running, no preview is rendered and a busy message is
                    // shown instead.
                    if (!WorkerService.running) {

                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_off, 0);
                        new BoostTask().execute();
                    } else {
                        UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.sys_basy));
                    }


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

    /**
     * Copies the static indexes into one or all pending tracks. The settings positions are copied
     * as they are, while boost and gain are parsed from boostValues and ppValues at those
     * positions. Each changed track is saved to the database and its card redrawn, then the dialog
     * closes.
     */
    public void applySettings(BoostCardAdapter adapter, boolean applyToAll) {

        // Single mode edits the track this dialog was opened on, and redraws its card.
        if (!applyToAll) {
            adapter.refreshItem(getArguments().getInt("_SELECTED"));
            track.settings.volumeIndex = volumeIndex;
            track.boost = Double.valueOf(StringArrays.boostValues[volumeIndex]);

            track.gain = Double.valueOf(StringArrays.ppValues[optionIndex]);
            track.settings.optionIndex = optionIndex;

            track.updateInDb();

        } else {
            for (int i = 0; i < AudioTrack.cachedPending.size(); i++) {
                // While WorkerService runs, the track at index 0 is skipped and keeps its
                // settings. For example, with three pending tracks and the service running, tracks
                // 1 and 2 take the new values and track 0 does not.
                if ((WorkerService.running && i == 0)) {

                } else {
                    AudioTrack.cachedPending.get(i).boost = Double.valueOf(StringArrays.boostValues[volumeIndex]);
                    AudioTrack.cachedPending.get(i).settings.volumeIndex = volumeIndex;

                    AudioTrack.cachedPending.get(i).gain = Double.valueOf(StringArrays.ppValues[optionIndex]);
                    AudioTrack.cachedPending.get(i).settings.optionIndex = optionIndex;

                    adapter.refreshItem(i);

                    AudioTrack.cachedPending.get(i).updateInDb();
                }
            }

        }


        this.dismiss();
    }


    /**
     * Renders the source track into tmpDirPath + previewFileName using the chosen boost and option
     * plus the stored sample rate, channels, bitrate and encoder quality. The native log is
     * written to log.txt in the same folder. Returns the native result, and computeBoost treats a
     * negative value as failure. It is called from the BoostTask worker thread.
     */
    public int runBoost() {


        int res;
        Log.e("Prev Param:", StringArrays.boostValues[volumeIndex] + "-" + _INDEX_APPLICATION.storage.getSampleRate() + "-"
                + _INDEX_APPLICATION.storage.getChannels() + "-" + _INDEX_APPLICATION.storage.getBitrate() + "-" + _INDEX_APPLICATION.storage.getEncoderQuality() + "-");

        // Sets previewFileName from the track's name and new extension; the output path below
        // reads it.
        _INDEX_APPLICATION.setPreviewName(track.fileName, 3, track.extNew);

        res = _INDEX_JNI.naBoost(track.pathOld,
                _INDEX_APPLICATION.tmpDirPath + _INDEX_APPLICATION.previewFileName,
                Double.valueOf(StringArrays.boostValues[volumeIndex])
                , _INDEX_APPLICATION.storage.getSampleRate(),
                _INDEX_APPLICATION.storage.getChannels(),
                _INDEX_APPLICATION.storage.getBitrate(),
                _INDEX_APPLICATION.storage.getEncoderQuality(),
                Double.valueOf(StringArrays.ppValues[optionIndex]),
                _INDEX_APPLICATION.tmpDirPath + "log.txt");
        Log.e(">>GC : BOOST RES:", "RES:" + String.valueOf(res));


        return res;


    }

    public class BoostTask extends AsyncTask<Integer, Integer, Integer> {

        //run on ui
        @Override
        protected void onPreExecute() {

            Log.d("MyAsyncTask", "MyAsyncTask Started");

            progressBar.setVisibility(View.VISIBLE);

            // Locks the volume spinner and play button until playBoostedFile unlocks them, so no
            // second render can be started from them meanwhile.
            setControlsBusy(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs on a worker thread. execute passes no params, and computeBoost does not read
            // them.
            return computeBoost(params);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            reportProgress(values);
        }


        //run on ui
        @Override
        protected void onPostExecute(Integer res) {
            // Plays whatever file is at the preview path, regardless of res. When rendering was
            // skipped, that file is the earlier render of the same settings.
            playBoostedFile(res);

        }


        protected Integer computeBoost(Integer... params) {
            int res = 0;
            // When the settings have not changed since the last render, no render runs and 0 is
            // returned. The flag is set before the render, so a choice made meanwhile clears it;
            // a failed render clears it too, so the next play renders again.
            if(!boostApplied){
                boostApplied = true;
                res = runBoost();
                if (res < 0) boostApplied = false;
            }

            return res;

        }


        protected void reportProgress(Integer... values) {

            Log.e("MyAsyncTask", "onProgressUpdate - " + values[0]);
        }


        //run on UI
        protected void playBoostedFile(Integer res) {
            try {
                setControlsBusy(false);
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_off, 0);
                // reset returns the player to the idle state, so setDataSource can be called again
                // after an earlier preview.
                player.reset();
                try {
                    player.setDataSource(_INDEX_APPLICATION.tmpDirPath + _INDEX_APPLICATION.previewFileName);
                    player.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.INVISIBLE);
                // A failed setDataSource or prepare is only logged above. start then throws, and
                // the outer catch shows play_error and the play icon again.
                player.start();
            } catch (Exception e) {
                playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
                UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.play_error));
            }

        }


    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_prp_ii_on, 0);
    }

    /**
     * Sets the clickability of the volume spinner and play button together: true locks them during
     * a render and false unlocks them.
     */
    public void setControlsBusy(boolean busy) {

        if (busy) {

            volumeSpinner.setClickable(false);
            playButton.setClickable(false);
        } else {
            volumeSpinner.setClickable(true);
            playButton.setClickable(true);
        }

    }


}
