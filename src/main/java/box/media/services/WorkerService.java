/*
 * Runs the queue of boost jobs in AudioTrack.cachedPending as a foreground service that holds a
 * wake lock. startBoost shows the ongoing notification and starts the service. onStartCommand
 * attaches the service to that notification and launches a BoostTask, whose background thread runs
 * runBoostTask and then runBoostLoop. The loop passes each queued track to the native naBoost
 * until the queue is empty or _INDEX_JNI._INTERRUPT_JAVA turns positive. Progress reaches
 * BoosterFragment.handler as messages: 0 every second from a Timer, 1 after each finished track, 2
 * when running changes, and 3 when the queue is done. When the task ends, the service stops
 * itself, which releases the wake lock.
 */
package box.media.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import box.media.audiator.model.AudioTrack;
import box.media.audiator.jni._INDEX_JNI;
import box.media.audiator.mp3.volume.boost.music.BoosterFragment;
import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;
import box.media.audiator.tools.UiUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

public class WorkerService extends IntentService {

    /**
     * Runs the whole queue on one background thread and stops the service from the main thread
     * afterwards; the Integer parameters and result carry nothing.
     */
    public class BoostTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            runBoostTask();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer res) {
            onBoostFinished(res);
        }

        protected void onBoostFinished(Integer res)
        {
            // stopSelf ends the service, and onDestroy then releases the wake lock.
            WorkerService.this.stopSelf();
        }
    }

    /**
     * With no live instance, this returns a plain object the system never started. Its constructor
     * still sets instance; the wake lock is only taken in onCreate, when the system starts it.
     */
    public static WorkerService getInstance()
    {
        if(instance==null)  return new WorkerService();
        return instance;
    }

    /**
     * Set by the constructor, so it holds the most recently constructed WorkerService.
     */
    public static WorkerService instance=null;

    /**
     * One-based index of the track being processed; runBoostLoop resets it to 0 at the start and
     * increments it per track.
     */
    public static int currentTask=0;
    /**
     * Queue size when the loop started; it is not reduced as tracks finish.
     */
    public static int totalTasks=0;
    /**
     * True while runBoostTask is running; message 2 goes out each time it changes.
     */
    public static boolean running=false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startForeground needs a notification, so one is built here if startBoost was bypassed.
        if(UiUtils.notification==null) UiUtils.showOngoingNotification(_INDEX_APPLICATION.appContext, _INDEX_APPLICATION.appContext.getString(R.string.not_op_finish), true);
        // The same id as the ongoing notification is used, so the service is tied to that entry.
        super.startForeground(UiUtils.notificationId, UiUtils.notification);
        // The intent is not read; the work comes from the static queue. AsyncTask.execute runs
        // tasks one after another on its default serial executor, so a second start runs once the
        // first finishes and returns at once if the queue is empty by then.
        new BoostTask().execute(new Integer[0]);
        // If the process is killed, the system restarts the service and redelivers the last intent
        // here, which starts a new run over whatever is still queued.
        return START_REDELIVER_INTENT;
    }

    public WorkerService() {
        // The name passed to super labels IntentService's worker thread.
        super("WorkerService");
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wake lock is held from onCreate until onDestroy.
        acquireWakeLock();
    }

    PowerManager.WakeLock wakeLock;
    /**
     * A partial wake lock keeps the CPU running with the screen off; it is taken with no timeout,
     * so it is held until releaseWakeLock.
     */
    public void acquireWakeLock(){
        Log.e("Service","INIT");
        PowerManager pm = (PowerManager) _INDEX_APPLICATION.appContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        this.wakeLock.acquire();
    }
    public void releaseWakeLock(){
        Log.e("Service","EXIT");
        // Assumes acquireWakeLock ran first, as onCreate ensures before onDestroy can run.
        this.wakeLock.release();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        }

    /**
     * The ongoing notification is built before startService, so onStartCommand finds it cached and
     * reuses it for startForeground.
     */
    public void startBoost(Context context,String pending)
    {
        Log.e("BOOST SERVICE", ">> startActionBoost <<");
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("box.media.audiator.Fragment_Booster_list");
        intent.putExtra("box.media.audiator.Fragment_Booster_list_P1", pending);
        UiUtils.showOngoingNotification(_INDEX_APPLICATION.appContext, _INDEX_APPLICATION.appContext.getString(R.string.not_op_finish), true);
        context.startService(intent);
    }

    public void runBoostTask()
    {
        // Steps run in a fixed order. The UI is told with message 2 before the loop, the timer
        // stops and progress resets after it, and a completion notice is posted. The UI then
        // learns whether the queue emptied, and running is cleared with a second message 2.
        running=true;
        Log.e("MyAsyncTask", "MyAsyncTask Started");
        if(BoosterFragment.handler!=null) BoosterFragment.handler.sendEmptyMessage(2);

        runBoostLoop();

        Log.e("MyAsyncTask", "Post enetred");
        stopProgressTimer();
        _INDEX_JNI._PROGRESS=0;

        try {
            // Id 11 keeps the completion notice separate from the ongoing notification under id 1;
            // the count shown is totalTasks, the queue size at the start.
            UiUtils.showNotification(_INDEX_APPLICATION.appContext,_INDEX_APPLICATION.appContext.getString(R.string.not_op_finish)+" " + String.valueOf(totalTasks)+" "+_INDEX_APPLICATION.appContext.getString(R.string.not_op_tasks), true, 11);
            Log.e("Service Finish", ": "+_INDEX_APPLICATION.appContext.getString(R.string.not_op_finish)+" " + String.valueOf(totalTasks)+" "+_INDEX_APPLICATION.appContext.getString(R.string.not_op_tasks));
        }
        catch (Exception ex){Log.e("SERVICE BOOST ERROR","SERVICE BOOST ERROR NOTIF");}

        // An empty queue means every track was processed, and message 3 reports it.
        if(AudioTrack.cachedPending.size()==0)
        {
            if (BoosterFragment.handler != null) BoosterFragment.handler.sendEmptyMessage(3);
        }
        else
        {
            if(_INDEX_JNI._INTERRUPT_JAVA>0)
            {
                // The flag is cleared here so the next run's loop is not stopped at once.
                _INDEX_JNI._INTERRUPT_JAVA=0;
                try {
                    // showSnackbar needs the main activity instance; any failure is ignored so the
                    // task can still reset running and notify the UI.
                    UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_op_canceled));
                }
                catch (Exception ex)
                {

                }
            }
            else
            {
                try {
                    UiUtils.showSnackbar(_INDEX_APPLICATION.appContext.getString(R.string.not_op_error));
                }
                catch (Exception ex){}
            }
        }

        running=false;
        Log.e("MyAsyncTask", "Post Exited1");
        if(BoosterFragment.handler!=null) BoosterFragment.handler.sendEmptyMessage(2);
        Log.e("MyAsyncTask", "Post Exited2");
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.e("--->SERVICE", "onLowMemory");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        Log.e("--->SERVICE", "onDestroy");
    }

    /**
     * Returns -2 when the queue is empty on entry. Otherwise it returns the last naBoost result,
     * or 0 if the interrupt flag was already set. For a queue of 3, totalTasks becomes 3 and
     * currentTask counts 1, 2, 3.
     */
    public static int runBoostLoop()
    {
        int res=0;

        if (AudioTrack.cachedPending.size()<1) return -2;

        totalTasks=AudioTrack.cachedPending.size();
        currentTask=0;

        while (AudioTrack.cachedPending.size()>0 && _INDEX_JNI._INTERRUPT_JAVA<1 )
        {
            // Progress and the timer restart per track, so the UI's once-a-second ticks start from
            // 0 for each track.
            _INDEX_JNI._PROGRESS =0;
            currentTask++;
            stopProgressTimer();
            startProgressTimer();
            // Always the head of the list: a finished track is removed, so the next pass reaches
            // the following one, while an interrupted track stays first for the next run.
            AudioTrack track=AudioTrack.cachedPending.get(0);
            track.buildNewName();

            res= _INDEX_JNI.naBoost(track.pathOld, track.pathNew, track.boost, _INDEX_APPLICATION.storage.getSampleRate(), _INDEX_APPLICATION.storage.getChannels(), _INDEX_APPLICATION.storage.getBitrate(), 0,  track.gain,_INDEX_APPLICATION.tmpDirPath+"log.txt");
            Log.e(">>GC : BOOST RES:", "RES:" + String.valueOf(res));

            // The flag is read again after the native call returns, because it may have been set
            // while naBoost ran; in that case res is not recorded and the track stays queued.
            if(_INDEX_JNI._INTERRUPT_JAVA<1)
            {
                Log.e(">>WRAPPER", "_INTERRUPT_JAVA ENTRED");
                track.state=res;
                track.refreshMetadata();
                if(AudioTrack.cachedPending.size()>0) {
                    // The card's track leaves the list on the UI thread, just before message 1
                    // tells the adapter, so the adapter's count never runs ahead of it.
                    FutureTask<AudioTrack> removal = new FutureTask<>(() -> AudioTrack.cachedPending.remove(0));
                    // From a background thread the removal is posted to the handler, and message 1
                    // is queued behind it, so the handler runs the removal before it handles the
                    // message. On the main thread, or with no handler, the removal runs at once.
                    if(BoosterFragment.handler!=null && Looper.myLooper()!=Looper.getMainLooper()) BoosterFragment.handler.post(removal); else removal.run();
                    if(BoosterFragment.handler!=null)BoosterFragment.handler.sendEmptyMessage(1);
                    // Blocks until the removal has run, so the loop's next size check and get(0)
                    // see the shortened list; any exception from it is ignored.
                    try { removal.get(); } catch (Exception e) { }
                }
            }
            else
            {
                Log.e(">>WRAPPER", "_INTERRUPT_JAVA NOT");
            }
        }

        _INDEX_JNI._PROGRESS =0;
        return res;
    }

    /**
     * Only one timer runs at a time; each tick sends message 0 to the handler.
     */
    public static Timer progressTimer = null;
    private static TimerTask createProgressTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if(BoosterFragment.handler!=null)BoosterFragment.handler.sendEmptyMessage(0);
            }
        };}
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so any existing timer is cancelled
     * and replaced; the zero delay sends the first tick immediately and then one every 1000 ms.
     */
    private static void startProgressTimer() {
        if(progressTimer==null)
        {
            progressTimer =new Timer();
            progressTimer.schedule(createProgressTask(), 0, 1000);
        }
        else
        {
            progressTimer.cancel();
            progressTimer =null;
            progressTimer =new Timer();
            progressTimer.schedule(createProgressTask(), 0, 1000);
        }
    }
    /**
     * Cancels but keeps the reference, so the next startProgressTimer takes its else branch;
     * cancelling an already cancelled Timer does nothing.
     */
    private static void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }
}
