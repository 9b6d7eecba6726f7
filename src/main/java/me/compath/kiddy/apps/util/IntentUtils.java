package me.compath.kiddy.apps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * Starts external apps.
 */
public class IntentUtils {

    private static final String TAG = IntentUtils.class.getCanonicalName();

    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    /**
     * Shares a text through a chooser. With recipients it is sent as an e-mail to them; a null
     * recipient list leaves the target open to the user.
     */
    public static void send(Context context, String[] recipients, String subject, String text) {
        Intent intent;
        if (recipients != null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    /**
     * Opens the url (web or market) with ACTION_VIEW.
     */
    public static void view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Starts a square crop of the image into outputPath, with the result going to the fragment's
     * onActivityResult. False when no app handles the crop intent.
     */
    public static boolean crop(Fragment fragment, int requestCode, Uri image, int outputSize, String outputPath, String mimeType) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(image, mimeType);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(new File(outputPath)));
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            return false;
        }
        fragment.startActivityForResult(intent, requestCode);
        return true;
    }
}
