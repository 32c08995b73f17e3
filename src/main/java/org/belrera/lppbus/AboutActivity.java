/*
 * Shows the about screen: the about string resource, with each "VERSION" replaced by the installed
 * versionName, is rendered as HTML with clickable links.
 */
package org.belrera.lppbus;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about);

    TextView view = findViewById(R.id.about_textview);

    // Stays empty if the package lookup fails, so the placeholder is removed instead of left in
    // the text.
    String version = "";
    try {
      PackageInfo packageInfo = this.getPackageManager().getPackageInfo("org.belrera.lppbus", 0);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      /* skip */
    }

    view.setText(Html.fromHtml(getResources().getString(R.string.about_text).replace("VERSION", version)));
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
