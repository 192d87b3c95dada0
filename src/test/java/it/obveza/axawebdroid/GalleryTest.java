/*
 * Robolectric tests for the photo gallery screen reached from the portal web page. open seeds two
 * images with matching thumbnails, asks the web bridge for mission photos, and starts the gallery
 * from the intent the web activity launched. cell reads back the views of one grid cell. The tests
 * cover the selection limit, viewing a full image, uploading to the portal registered through
 * PortalTest, and failure with an unknown auth code.
 */
package it.obveza.axawebdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

public class GalleryTest extends PortalTest {
    /**
     * The gallery must list this folder for the count of 2 to hold; thumbnails go in its thumbs
     * subfolder under the same file names.
     */
    static final String FOLDER = Environment.DIRECTORY_PICTURES + "/DOS42_42";

    /** Writes two images and their thumbnails, then opens the gallery as the portal page does. */
    AndroidCustomGalleryActivity open(int maxSelection) throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Image and thumbnail contents differ, so the upload test can tell which one was sent.
            Files.write(new File(app.getExternalFilesDir(FOLDER), name).toPath(), ("image " + name).getBytes());
            Files.write(new File(app.getExternalFilesDir(FOLDER + "/thumbs"), name).toPath(), ("thumb " + name).getBytes());
        }
        WebActivity web = WebActivityTest.open(null);
        WebActivityTest.bridge(web).missionPhotos("DOS42", "42", maxSelection, false);
        // The gallery is built from the web activity's next started intent, carrying whatever
        // missionPhotos put in it.
        return Robolectric.buildActivity(AndroidCustomGalleryActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
    }

    /** The views of one grid cell; the adapter renumbers their ids by position. */
    static AndroidCustomGalleryActivity.ViewHolder cell(AndroidCustomGalleryActivity gallery, int position) {
        GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
        // A null convertView makes the adapter build a new cell on each call, so each call returns
        // fresh views for that position.
        return (AndroidCustomGalleryActivity.ViewHolder) grid.getAdapter().getView(position, null, grid).getTag();
    }

    @Test
    public void gridSelectionLimitAndFullImage() throws Exception {
        register("AUTH1");
        AndroidCustomGalleryActivity gallery = open(1);
        assertEquals(2, ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
        Button select = gallery.findViewById(R.id.selectBtn);
        // Nothing is selected yet, so the select button starts disabled.
        assertFalse(select.isEnabled());

        cell(gallery, 0).checkBox.performClick();
        assertTrue(select.isEnabled());
        CheckBox second = cell(gallery, 1).checkBox;
        second.performClick();
        // With a limit of 1, the second check is undone and a toast states the limit.
        assertFalse(second.isChecked());
        assertEquals("Non puoi selezionare pi\u00f9 di 1 immagini.", ShadowToast.getTextOfLatestToast());

        cell(gallery, 1).thumbnail.performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected file name is taken from listing the thumbs folder rather than fixed,
        // because directory listing order is not defined.
        String[] names = new File(app.getExternalFilesDir(FOLDER + "/thumbs").getPath()).list();
        assertEquals("file://" + app.getExternalFilesDir(FOLDER) + "/" + names[1], view.getData().toString());
    }

    @Test
    public void uploadSendsChosenImagesDeletesThemAndShowsTheMission() throws Exception {
        // The registered tanker collects uploaded images by mission id and file name.
        PortalServer.Tanker tanker = register("AUTH1");
        AndroidCustomGalleryActivity gallery = open(5);
        File images = app.getExternalFilesDir(FOLDER);
        cell(gallery, 0).checkBox.performClick();
        cell(gallery, 1).checkBox.performClick();
        gallery.findViewById(R.id.selectBtn).performClick();
        // The upload finishes asynchronously, so the test waits until the gallery is finishing.
        await(() -> gallery.isFinishing());

        // The portal receives the full images, not the thumbnails.
        assertArrayEquals("image a.jpg".getBytes(), tanker.images.get("42").get("a.jpg"));
        assertArrayEquals("image b.jpg".getBytes(), tanker.images.get("42").get("b.jpg"));
        // After a successful upload the whole images folder is deleted.
        assertFalse(images.exists());
        Intent web = shadowOf(gallery).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("42", web.getStringExtra("missionid"));
    }

    @Test
    public void unknownAuthCodeKeepsFilesAndCancelCloses() throws Exception {
        // There is no register call here, so the auth code is unknown to the portal and the upload
        // fails.
        AndroidCustomGalleryActivity gallery = open(5);
        cell(gallery, 0).checkBox.performClick();
        gallery.findViewById(R.id.selectBtn).performClick();
        await(() -> "Errore di invio delle immagini".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Errore di invio delle immagini", ShadowToast.getTextOfLatestToast());
        // A failed upload keeps the local files.
        assertTrue(new File(app.getExternalFilesDir(FOLDER), "a.jpg").exists());

        gallery.findViewById(R.id.annulla).performClick();
        assertTrue(gallery.isFinishing());
    }
}
