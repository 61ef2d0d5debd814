package com.norsafen.tadarusalquran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    static AlertDialog createAboutDialog(Context context)
    {
      // The app name is substituted into the about_dialog_title format string.
      String  aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

      // The same themed wrapper is used for inflating and for the builder, so the content view and
      // the dialog frame share one style.
      ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

      LayoutInflater inflater =  LayoutInflater.from(themedContext);

      // The view is inflated with no parent and is attached to the dialog later through setView.
      View view = inflater.inflate(R.layout.about_dialog, null);

      TextView versionName = (TextView)view.findViewById(R.id.app_version);

      if (versionName != null) {
        String vName = getVersionName(context);
        // The format string is parsed as HTML, so markup in the resource or the argument is
        // rendered rather than shown as text.
        Spanned versionNameText = Html.fromHtml(context.getString(R.string.about_dialog_app_version, vName));
        versionName.setText(versionNameText);
      }
      TextView developedBy = (TextView)view.findViewById(R.id.app_developer);

      if (developedBy != null) {
        // The name is wrapped in a bold tag before the HTML parse, and the view is forced visible
        // whatever the layout declared.
        Spanned developedByText = Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>sampledev</b>"));
        developedBy.setText(developedByText);
        developedBy.setVisibility(View.VISIBLE);
      }

      TextView buildVersion = (TextView)view.findViewById(R.id.build_version);

      if (buildVersion != null) {
        // The build text is set as a plain string with no HTML parsing.
        String buildVersionText = context.getString(R.string.about_dialog_build_version, "4.6.2/336");
        buildVersion.setText(buildVersionText);
      }
      TextView copyright = (TextView)view.findViewById(R.id.copyright);

      if (copyright != null) {
        String copyrightText = context.getString(R.string.about_dialog_copyright, "2016");
        copyright.setText(copyrightText);
      }

      View separator = view.findViewById(R.id.about_separator);

      if (separator != null) {
        separator.setVisibility(View.VISIBLE);
      }
      // GONE, not INVISIBLE, so these hidden sections take up no space in the layout.
      View andromo = view.findViewById(R.id.about_andromo);

      if (andromo != null) {
        andromo.setVisibility(View.GONE);
      }

      View andromoLogo = view.findViewById(R.id.andromo_logo);

      if (andromoLogo != null) {
        andromoLogo.setVisibility(View.GONE);
      }

      View andromoBanner = view.findViewById(R.id.andromo_banner);

      if (andromoBanner != null) {
        andromoBanner.setVisibility(View.GONE);
      }

      TextView customText = (TextView)view.findViewById(R.id.custom_text);

      if (customText != null) {
        customText.setVisibility(View.GONE);
      }
      AnalyticsConfig.isEnabled();

      View seal = view.findViewById(R.id.analytics_notice);

      if (seal != null) {
        seal.setVisibility(View.GONE);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
      // The button has a null listener, so clicking it does nothing beyond the dialog's own
      // dismissal.
      builder.setTitle(aboutTitle).setView(view).setPositiveButton(17039370, null);
      builder.setIcon(R.drawable.ic_launcher_icon);

      // The dialog is only created here; showing it is up to the caller.
      return builder.create();
    }

    /**
     * Reads versionName from this package's PackageInfo and returns an empty string if the package
     * lookup throws NameNotFoundException.
     */
    private static String getVersionName(Context context)
    {
      String versionName = "";

      try
      {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        versionName = packageInfo.versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }

      return versionName;
    }
  }
