/*
 * Loads a font file from the app's assets and, by reflection, writes it into the static Typeface
 * field whose name is passed in, so code that reads that field afterwards gets the custom font.
 */
package box.media.audiator.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontUtil {
    public static void setCustomFont(Context context,String font,String fontpathnew)
    {
        try {
            final Typeface tf = Typeface.createFromAsset(context.getAssets(), fontpathnew);

            final Field field = Typeface.class.getDeclaredField(font);
            field.setAccessible(true);

            // The target is null because the field is static; any failure, such as an unknown
            // field name or an unreadable asset, is only logged and the field keeps its old value.
            field.set(null, tf);

        } catch (Exception e) {
            Log.e("TypefaceUtil", "Can not set custom font " + fontpathnew + " instead of " + font);
        }
    }
}
