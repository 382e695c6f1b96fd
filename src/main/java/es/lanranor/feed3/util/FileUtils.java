/*
 * Writes and reads app files. Contact lists from the local professionals and applicants tables are
 * exported as CSV into the cache directory and shared through a FileProvider content Uri. A stand
 * plan image is downloaded to a temporary .part file and renamed into place only once it decodes,
 * then read back subsampled to a target width.
 */
package es.lanranor.feed3.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import es.lanranor.feed3.model.Applicant;
import es.lanranor.feed3.model.Professional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Files of the app: the downloaded stand plan and the exported contact lists.
 */
public class FileUtils {

    /**
     * A content Uri for file that the app receiving it may read.
     */
    public static Uri getFileUri(File file) {
        // The authority must match a FileProvider declared under the package name plus
        // .fileprovider, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(FeedApp.context, FeedApp.context.getPackageName() + ".fileprovider", file);
    }

    public static String createProfessionalsCSVFile() {
        StringBuilder csv = new StringBuilder("Nombre;Apellidos;Email;Teléfono;Puesto;Localización;País;Edad\n");
        for (Professional p : FeedApp.getInstance().professionalsDBH.getProfessionals(""))
            csv.append(csvLine(p.firstname, p.surname, p.email, p.phone, p.job, p.location, p.country, p.age));
        // The path is returned even if writing failed, because writeFile only logs the error.
        return writeFile("profesionales_feed23.csv", csv.toString());
    }

    public static String createApplicantsCSVFile() {
        StringBuilder csv = new StringBuilder("Nombre;Apellidos;Email;Teléfono;Tipo;Localización;País;Edad;Última empresa\n");
        for (Applicant a : FeedApp.getInstance().applicantsDBH.getAllApplicants())
            csv.append(csvLine(a.firstname, a.surname, a.email, a.phone, a.visitorType, a.location, a.country, a.age, a.lastJob));
        return writeFile("candidatos_feed23.csv", csv.toString());
    }

    private static String csvLine(String... values) {
        StringBuilder line = new StringBuilder();
        // Every value is quoted and inner quotes are doubled, so semicolons and quotes inside a
        // field survive. For example, Ana and O"Neil give "Ana";"O""Neil" plus a newline, and null
        // gives "".
        for (String value : values)
            line.append(line.length() > 0 ? ";" : "").append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
        return line.append('\n').toString();
    }

    private static String writeFile(String name, String content) {
        File file = new File(FeedApp.context.getCacheDir(), name);
        // Each export overwrites the file. UTF-8 keeps accented headers such as Teléfono intact.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the returned path may name an empty or partial file.
        return file.getPath();
    }

    public static boolean isPlanDownloaded() {
        return new File(FeedApp.context.getFilesDir(), "plano").exists();
    }

    /**
     * Downloads url to the local file name and returns it decoded, or null when that fails.
     */
    public static Bitmap decodeFullImageFromUrl(String name, String url) {
        File file = new File(FeedApp.context.getFilesDir(), name);
        // Writing to a sibling .part file leaves any earlier good copy of name untouched until the
        // new one is complete and decodable.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                // The connection is closed even when streaming throws; HTTP error codes surface as
                // an IOException from getInputStream.
                connection.disconnect();
            }
            // decodeFile returns null for bytes that are not a whole image, so such a download
            // never replaces name.
            Bitmap bitmap = BitmapFactory.decodeFile(part.getPath());
            // If the rename fails, the bitmap is dropped and the method falls through to clean up
            // and return null.
            if (bitmap != null && part.renameTo(file))
                return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on every failure path, so no .part file is left behind.
        part.delete();
        return null;
    }

    /**
     * The local file name decoded at about width pixels wide (halving its size while it stays wider).
     */
    public static Bitmap decodeImageFromLocalFile(String name, int width) {
        String path = new File(FeedApp.context.getFilesDir(), name).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and does not allocate pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample size while the image, shrunk once more, would still be at least
        // width. For example, 4000 pixels at width 1080: 4000/2=2000 ≥ 1080 gives 2, then
        // 4000/4=1000 < 1080 stops, so the image decodes about 2000 wide. A width of 0 or less
        // keeps full size.
        while (width > 0 && options.outWidth / (sampleSize * 2) >= width)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int screenWidth() {
        return FeedApp.context.getResources().getDisplayMetrics().widthPixels;
    }
}
