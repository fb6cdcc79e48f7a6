/*
 * Shows the app's help page in a WebView, with a close button that finishes the hosting activity.
 * Each time the view is created, the page is chosen from bundled assets. It is a page named after
 * the stored language setting when that asset exists, otherwise the default page.
 */
package box.media.audiator.diag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import box.media.audiator.mp3.volume.boost.music.R;
import box.media.audiator.mp3.volume.boost.music._INDEX_APPLICATION;

public class AideFragment extends Fragment {


    WebView webView;
    View rootView;
    ImageButton closeButton;
    public static int version = 6;


    String htmlBase = "";
    String htmlName = "";


    public AideFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_aide, container, false);

        closeButton = rootView.findViewById(R.id.aide_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishing the host activity, rather than removing only this fragment, closes the
                // whole help screen.
                getActivity().finish();


            }
        });

        webView = rootView.findViewById(R.id.wv_aide);
        // Overview mode combined with a wide viewport scales the page to the screen width instead
        // of showing it at its natural zoom.
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setUseWideViewPort(true);

        webView.setHorizontalScrollBarEnabled(false);

        // Overlay scrollbars sit inside the content area, so they take no width from the page.
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Fall back to the default help page when no localized one exists
        try {
            // Opening (and closing) the asset only checks that it exists. A missing aide-<language>.html throws,
            // and the catch loads the default aide.html.
            getResources().getAssets().open("html/aide-" + _INDEX_APPLICATION.storage.getLanguage() + ".html").close();
            webView.loadUrl("file:///android_asset/html/aide-" + _INDEX_APPLICATION.storage.getLanguage() + ".html");
        } catch (Exception e) {
            webView.loadUrl("file:///android_asset/html/aide.html");
        }


        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Asks the host to include this fragment in options menu callbacks.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }


}
