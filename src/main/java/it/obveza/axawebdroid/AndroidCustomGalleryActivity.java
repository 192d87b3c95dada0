/*
 * Shows a grid of thumbnails from the "thumbs" subfolder of a dossier-and-mission folder under the
 * app's external pictures directory, lets the user tick up to a set maximum, and passes the chosen
 * full-size image paths to UploadImagesTask. onCreate reads the intent extras and fills three
 * parallel arrays (thumbnails, fileNames, selected) indexed by file position. GalleryAdapter
 * renders cells from those same arrays, and its checkbox listener writes to selected. The select
 * button then reads selected and fileNames to build the path list. When the "from_gallery" extra
 * is true, the arrays are not filled and the grid has no cells.
 */
package it.obveza.axawebdroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.obveza.axawebdroid.common.Logger;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;
import it.obveza.axawebdroid.network.UploadImagesTask;

import java.io.File;

public class AndroidCustomGalleryActivity extends AppCompatActivity {
    String dossierNumber;
    String missionId;
    PreferenceStore secureStorage;
    /**
     * Upper bound on ticked boxes, read from the "max_sel_element" extra; Bundle.getInt yields 0
     * when the key is absent, and with 0 every tick attempt is rejected.
     */
    Integer maxSelection = 0;


    public class GalleryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public GalleryAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // imageCount is assigned only in the non-gallery branch of onCreate; otherwise it
            // keeps the field default 0.
            return imageCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ViewHolder holder;

            if (rowView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.galleryitem, null);
                holder.thumbnail = rowView.findViewById(R.id.thumbImage);
                holder.checkBox = rowView.findViewById(R.id.itemCheckBox);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Each view's id is set to its position on every bind, including recycled views, so
            // the click listeners below can use getId() as an index into selected and fileNames.
            holder.checkBox.setId(position);
            holder.thumbnail.setId(position);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Counts the selections made before this click, so the limit check below
                    // compares against the current total.
                    int counter = 0;
                    for (int i = 0, l = selected.length; i < l; i++) {
                        if (selected[i]) {
                            counter++;
                        }
                    }

                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    // A ticked box is unticked. An unticked box is rejected once the limit is
                    // reached: with maxSelection 3 and three boxes ticked, a fourth tap unchecks
                    // the box again, shows the toast and leaves counter at 3.
                    if (selected[id]) {
                        cb.setChecked(false);
                        selected[id] = false;
                        counter--;
                    } else if(counter >= maxSelection) {
                        cb.setChecked(false);
                        Toast.makeText(AndroidCustomGalleryActivity.this, "Non puoi selezionare pi\u00f9 di " + maxSelection + " immagini.", Toast.LENGTH_SHORT).show();
                    } else {
                        cb.setChecked(true);
                        selected[id] = true;
                        counter++;
                    }

                    // The select button is enabled only while at least one image is ticked after
                    // this click.
                    if (counter == 0) {
                        selectButton.setEnabled(false);
                    } else {
                        selectButton.setEnabled(true);
                    }

                }
            });
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Opens the full-size image with the same file name in the parent of the
                    // thumbs folder, so each thumbnail and its full image must share a name.
                    if(!fromGallery){
                        intent.setDataAndType(Uri.parse("file://"+ getExternalFilesDir(  Environment.DIRECTORY_PICTURES + "/" + dossierNumber + "_"+ missionId).getAbsolutePath() + "/" + fileNames[id]), "image/*");
                        startActivity(intent);
                    }


                }
            });

            holder.thumbnail.setImageBitmap(thumbnails[position]);
            // Resets the checkbox from selected, because a recycled view would otherwise show the
            // checked state of the position it was last bound to.
            holder.checkBox.setChecked(selected[position]);
            holder.position = position;
            return rowView;
        }

    }

    class ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        int position;
    }

    private Bitmap[] thumbnails;
    private boolean[] selected;
    private int imageCount;
    private String[] fileNames;
    private GalleryAdapter adapter;
    boolean fromGallery;
    Button selectButton;

    /**
     * The body is empty and does not call super, so the back key does nothing; the annulla button
     * is the way out.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_custom_gallery);

        // Failures here are only logged, and secureStorage then stays null; the upload click's
        // catch block reports that case as "Errore".
        try{
            PreferenceStore.init(this, new EncryptionKeys());
            secureStorage = PreferenceStore.getInstance();
        }catch (Exception e){
            Logger.error(e);
        }




        dossierNumber = getIntent().getStringExtra("dossier_number");
        missionId = getIntent().getStringExtra("mission_id");
        maxSelection = getIntent().getExtras().getInt("max_sel_element");

        ProgressDialog dialog = new ProgressDialog(AndroidCustomGalleryActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Stiamo inviando le immagini...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);

        ProgressDialog dialog2 = new ProgressDialog(AndroidCustomGalleryActivity.this);
        dialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog2.setMessage("Stiamo caricando le immagini dalla galleria...");
        dialog2.setIndeterminate(true);
        dialog2.setCancelable(false);
        // Folder holding the thumbnails; the full-size images sit one level up, under the same
        // dossier_mission folder name.
        String path = getExternalFilesDir(  Environment.DIRECTORY_PICTURES + "/" + dossierNumber + "_"+ missionId + "/thumbs").getAbsolutePath();

        fromGallery = getIntent().getExtras().getBoolean("from_gallery");

        if(!fromGallery){

            File thumbs = new File(path);

            File[] listFile;
            // placing files to an array
            listFile = thumbs.listFiles();

            // Every entry in the folder gets a slot in all three arrays, in the order listFiles
            // returns them.
            imageCount = listFile.length;

            thumbnails = new Bitmap[imageCount];
            fileNames = new String[imageCount];
            selected = new boolean[imageCount];

            for (int i = 0; i < listFile.length; i++) {
                File file = listFile[i];

                // A zero-length file leaves a null bitmap and a null name at its index, but the
                // grid still shows a cell for it.
                if (file.length() > 0) {
                    thumbnails[i] = BitmapFactory.decodeFile(file.getAbsolutePath());
                    fileNames[i] = file.getName();
                }
            }
        }


        GridView imagegrid = findViewById(R.id.PhoneImageGrid);
        adapter = new GalleryAdapter();
        imagegrid.setAdapter(adapter);

        selectButton = findViewById(R.id.selectBtn);
        selectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int selectedCount = 0;
                // Full paths of the ticked images are concatenated, each followed by "-END-", and
                // split on that marker before upload. With a.jpg and b.jpg ticked, the string
                // "dir/a.jpg-END-dir/b.jpg-END-" splits into two paths, because String.split drops
                // the trailing empty string.
                String result = "";
                int total = selected.length;

                for (int i = 0; i < total; i++) {
                    if (selected[i]==true) {
                        selectedCount++;
                        if(!fromGallery){
                            result += getExternalFilesDir(  Environment.DIRECTORY_PICTURES + "/" + dossierNumber + "_"+ missionId + "/").getAbsolutePath() + "/" + fileNames[i] + "-END-";
                        }

                    }
                }

                if(selectedCount==0){
                    Toast.makeText(AndroidCustomGalleryActivity.this, "Please select at least one image", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // If no auth code is stored, the literal string "null" is sent.
                        String authCode = secureStorage.getString("TANKER_AUTHCODE", "null");
                        new UploadImagesTask(AndroidCustomGalleryActivity.this)
                                .execute(authCode, missionId, dossierNumber, result.split("-END-"), fromGallery);
                    } catch (Exception e) {
                        Toast.makeText(AndroidCustomGalleryActivity.this, "Errore", Toast.LENGTH_LONG).show();

                    }

                }
            }
        });

        // Starts disabled because nothing is selected yet; the checkbox listener enables it.
        selectButton.setEnabled(false);

        Button annulla = findViewById (R.id.annulla);
        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without uploading anything.
                finish();

            }
        });


    }



}
