/*
 * Creates an image file, hands the camera app a FileProvider URI for it, and waits for the result.
 * On success with a non-empty file it broadcasts the file's name; otherwise it deletes the file.
 * In every case it then pops itself. The file created in onCreate is kept in a field because
 * onActivityResult needs it to check the length or to delete it.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.miviria.ionsport.utils.UtilsMgr;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the camera into the Pictures folder and broadcasts its file name as
 * PREF_SEND_CHAT_IMAGE, then closes.
 */
public class TakePictureFragment extends Fragment {
    private static final String TAG = "TakePictureFragment";
    private static final int REQUEST_IMAGE_CAPTURE = 3002;

    private File imageFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            imageFile = UtilsMgr.createImageFile(getActivity());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(), "com.miviria.ionsport.fileprovider", imageFile));
            // Lets the camera app write the picture through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e(TAG, "no picture>> " + e);
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty placeholder, since the camera app is what the user sees.
        return new View(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A length of zero means nothing was written into the file, so the file is dropped even
        // when the result is OK.
        if (resultCode == Activity.RESULT_OK && imageFile.length() > 0) {
            Intent intent = new Intent("PREF_SEND_CHAT_IMAGE");
            intent.putExtra("PREF_SEND_CHAT_IMAGE", imageFile.getName());
            getActivity().sendBroadcast(intent);
        } else {
            imageFile.delete();
        }
        close();
    }

    private void close() {
        getParentFragmentManager().popBackStack();
    }
}
