/*
 * Shows one of three bundled HTML pages in a WebView inside a right-to-left styled page. onCreate
 * reads the page number from the fragment arguments. createView picks and loads the matching asset
 * through loadAboutHtml, wraps it in a page that uses the app font from the assets, and loads the
 * result.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.zenvevex.neshan.karaj.R;

public class AboutFragment extends Fragment {

    private int pageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be set before creation, or this line throws; the expected values are
        // 1 to 3.
        pageType = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    private View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_about, null);

        WebView webView = (WebView) view.findViewById(R.id.aboutWebView);

        String html = "";
        try {
            // If reading the asset fails, the trace is printed and the page body stays empty.
            html = loadAboutHtml(pageType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The font URL is built from the asset path in a string resource, so the WebView loads the
        // font from the same assets folder as the HTML.
        String meta = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + getResources().getString(R.string.font_path) + "\")} body {font-family: MyFont;font-size: 14px;direction:rtl;text-align: justify; padding:20px%}</style></head><body dir=\"rtl\">" + html + "</body></html>";

        // From API 19 the MIME type carries an explicit charset; older versions get plain
        // text/html with the encoding passed separately.
        if (Build.VERSION.SDK_INT >= 19)
            webView.loadDataWithBaseURL(null, meta, "text/html; charset=utf-8", "utf-8", null);
        else
            webView.loadDataWithBaseURL(null, meta, "text/html", "utf-8", null);

        return view;
    }

    private String loadAboutHtml(int pageType) throws IOException {
        String fileName = "";
        // The numbering runs in reverse: type 1 opens about/3.html and type 3 opens about/1.html.
        switch (pageType) {
            case 1:
                fileName = "about/3.html";
                break;
            case 2:
                fileName = "about/2.html";
                break;
            case 3:
                fileName = "about/1.html";
                break;
            default:
                break;
        }


        //load html file from assets
        InputStream is = getActivity().getAssets().open(fileName);
        // The buffer is sized from available() and filled by one read call, so the whole asset is
        // expected to arrive at once.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();

        // The bytes are decoded with the platform default charset.
        return new String(buffer);
    }
}
