/*
 * Loads label and value arrays from resources into static fields when constructed: boost levels,
 * simulated boost values, sample rates, and the ppLabels and ppValues arrays.
 */
package box.media.audiator.tools;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

public class StringArrays
{
    public _INDEX_APPLICATION app;
    public static String[] boostLabels;
    public static String[] boostValues;
    public static String[] boostSimValues;
    public static String[] sampleRateLabels;
    public static String[] sampleRateValues;
    public static String[] ppLabels;
    public static String[] ppValues;

    /**
     * Each construction overwrites every static array from the given application's resources.
     * Before the first construction the fields are null, so code that reads them needs an instance
     * built first.
     */
    public StringArrays(_INDEX_APPLICATION app)
    {
        this.app = app;
         boostLabels = this.app.getResources().getStringArray(R.array.StrArrboostIndexViewLight);
         boostValues = this.app.getResources().getStringArray(R.array.StrArrboostIndexValLight);

          boostSimValues = this.app.getResources().getStringArray(R.array.StrArrboostIndexValLightSim);

        sampleRateLabels = this.app.getResources().getStringArray(R.array.StrArrSrView);
        sampleRateValues = this.app.getResources().getStringArray(R.array.StrArrSrVal);

        ppLabels = this.app.getResources().getStringArray(R.array.StrArrPPLight);
        ppValues = this.app.getResources().getStringArray(R.array.StrArrValPPLight);
    }

}
