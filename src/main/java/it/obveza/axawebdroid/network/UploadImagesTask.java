/*
 * Uploads a mission's image files to the portal's SaveImageMission endpoint through
 * MissionUploader, then acts on the reply on the UI thread. execute takes the auth code, mission
 * id, folder prefix, an array of file paths and an optional keep-files flag, and doInBackground
 * saves these into fields that onPostExecute reads. On <code>0</code> the mission's local image
 * folder is emptied unless files are kept, and WebActivity is reopened with the mission id; any
 * other reply shows a toast.
 */
package it.obveza.axawebdroid.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import it.obveza.axawebdroid.WebActivity;
import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.Logger;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Questo Task invia le immagini della missione al server.
 */
public class UploadImagesTask extends AsyncTask<Object, Void, String>
{

  String missionId;
  String folderPrefix;
  Boolean keepFiles;
  String[] filePaths;
  Activity activity;
  private Context context;
  private ProgressDialog progressDialog;

  /**
   * Constructor that gets the necessary parameters.
   *
   */
  public UploadImagesTask(Activity activity)
  {
    this.activity = activity;

    context = activity;
    progressDialog = new ProgressDialog(this.context);
  }

  /**
   * Prepara il supporto SSL prima della connessione.
   * Per eseguirlo passare il context dell'app come parametro.
   *
   * @param context
   */
  public static void initSecurityProvider(Context context) {
    try {
      SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException e) {
      Logger.error(e);
    }

    if (context != null) {
      try {
        com.google.android.gms.security.ProviderInstaller.installIfNeeded(context.getApplicationContext());
      } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
        Logger.error(e);
      } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
        Logger.error(e);
      }
    }
  }

  @Override
  protected String doInBackground(Object[] params)
  {
    MissionUploader uploader = new MissionUploader();
    String response = "";
    String authCode = (String) params[0];
    this.missionId = (String)params[1];
    this.folderPrefix = (String)params[2];
    this.filePaths = (String[])params[3];
    // A null flag means false, so the files are deleted after a successful upload.
    this.keepFiles = params[4] != null ? ((Boolean)params[4]).booleanValue() : false;
    File[] files = new File[this.filePaths.length];

    for(int i = 0; i < this.filePaths.length; ++i)
    {
      files[i] = new File(this.filePaths[i]);
    }

    try
    {
      // An exception is logged and leaves the empty response, which reaches the last toast branch
      // with nothing after the colon.
      response = uploader.uploadMission(Config.portalUrl + "SaveImageMission", authCode, this.missionId, files);
    }
    catch(Exception e)
    {
      Logger.error(e);
    }

    return response;
  }

  @Override
  protected void onPostExecute(final String response)
  {
    if(this.progressDialog.isShowing()) this.progressDialog.dismiss();

    if(response != null && response.contains("<code>0</code>"))
    {
      if(!this.keepFiles)
      {
        // Thumbnails live in a thumbs subfolder of the mission folder: prefix "M" and mission "42"
        // give Pictures/M_42/thumbs under the app's external files directory. They are deleted
        // first because File.delete only removes empty directories.
        String path = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + this.folderPrefix + "_" + this.missionId + "/thumbs").getAbsolutePath();
        File thumbsDir = new File(path);
        if(thumbsDir.exists())
        {
          if(thumbsDir.isDirectory())
          {
            String[] thumbNames = thumbsDir.list();

            for(int i = 0; i < thumbNames.length; ++i)
            {
              (new File(thumbsDir, thumbNames[i])).delete();
            }
          }
        }

        path = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + this.folderPrefix + "_" + this.missionId).getAbsolutePath();
        File imagesDir = new File(path);
        if(imagesDir.exists() && imagesDir.isDirectory())
        {
          // The list also holds the thumbs folder, emptied above, so its delete call in this loop
          // can remove it before the mission folder itself is deleted.
          String[] imageNames = imagesDir.list();

          for(int i = 0; i < imageNames.length; ++i)
          {
            (new File(imagesDir, imageNames[i])).delete();
          }
        }

        thumbsDir.delete();
        imagesDir.delete();
      }

      this.activity.finish();
      Intent intent = new Intent(this.activity.getApplicationContext(), WebActivity.class);
      // CLEAR_TOP removes activities above an existing WebActivity in the task, and missionid
      // tells it which mission was sent.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("missionid", this.missionId);
      this.activity.startActivity(intent);
    }
    else if(response != null && response.contains("<code>1</code>"))
    {
      if(this.progressDialog.isShowing()) this.progressDialog.dismiss();

      // A <code>1</code> reply gets a fixed message; any other reply, including an empty one, is
      // shown as text in the toast of the last branch.
      Toast.makeText(this.activity.getApplicationContext(), "Errore di invio delle immagini", Toast.LENGTH_LONG).show();
    }
    else
    {
      if(this.progressDialog.isShowing()) this.progressDialog.dismiss();

      Toast.makeText(this.activity.getApplicationContext(), "Errore di invio immagini: " + response, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onProgressUpdate(Void[] values) {
    super.onProgressUpdate(values);
    this.progressDialog.show();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    // Replaces the dialog from the constructor. It cannot be cancelled, so the user waits for the
    // upload to finish.
    this.progressDialog = new ProgressDialog(this.context);
    this.progressDialog.setMessage("Stiamo inviando le immagini...");
    this.progressDialog.setIndeterminate(false);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.progressDialog.show();

    // Runs on the UI thread before the upload starts, so TLS support is ready when doInBackground
    // connects.
    initSecurityProvider(this.context);
  }
}
