/*
 * Shows one named image in two ImageViews, fetching it through the shared ImageLoader when online
 * or reading a saved copy from the images directory when offline. newInstance stores the name and
 * position as arguments. onViewCreated binds the views and the loader, then loads the image if
 * storage permission is held; otherwise loading waits for a permission result with code 123, and a
 * denial closes the host activity. Only the fragment at position 0 writes the downloaded image to
 * disk. Tapping the child view offers to set the image as wallpaper, using the saved file when
 * present and the network otherwise.
 */
package app.wallpaper;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.constants.IntentKey;
import app.network.ImageLoaderManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import com.rentevan.android.R;
import com.rentevan.android.utils.Messages;
import com.rentevan.android.utils.NetworkUtils;
import com.rentevan.android.utils.PermissionChecker;
import com.rentevan.android.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;

public class ImageFragment extends Fragment {
    /**
     * Both views always receive the same bitmap or the same placeholder.
     */
    ImageView parentImageView, childImageView;
    /**
     * Assigned from the arguments only in loadImage, so setWallpaper and saveBitmap see null until
     * that has run.
     */
    String imageName;
    ImageLoader imageLoader;

    /**
     * The system re-creates fragments through this no-argument constructor, so the image name and
     * position travel in the arguments bundle rather than in constructor parameters.
     */
    public ImageFragment() {

    }

    public static ImageFragment newInstance(String imageName, int position) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(IntentKey.FRAG_POST_POSITION.getValue(), position);
        bundle.putString(IntentKey.FRAG_POST_IMAGE.getValue(), imageName);
        fragment.setArguments(bundle);
        return fragment;
    }



    /* this is the method to store the file in the device */
    private void saveBitmap(Bitmap bitmap) {
        try {
            if (imageName != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(StoragePaths.getImagesDir(), imageName));
                if (imageName.endsWith(".jpg")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                } else if (imageName.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Exception exception) {
            // Errors are only logged; the image already on screen is unaffected.
            Messages.logDebug(exception.getMessage() + "  ");
        }
    }

    private void setAsWallpaper(Bitmap bitmap) {
        try {
            // WallpaperManager is obtained from the application context, and any failure in this
            // call shows the generic error toast.
            WallpaperManager.getInstance(getActivity().getApplicationContext()).setBitmap(bitmap);
            Messages.showToast(getContext(), "Wallpaper Set Successfully!!");

        } catch (Exception exception) {
            Messages.showErrorToast(getContext());
        }
    }

    private void showOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Action");
        // There is a single item, so the clicked index is not checked.
        builder.setItems(new CharSequence[]{"Set Wallpaper"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setWallpaper();
            }
        });
        builder.show();
    }

    private void loadImageFromServer() {
        // The connectivity check is repeated here; when offline, this method only shows a toast.
        if (NetworkUtils.isConnected(getContext())) {
            ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed download shows the default placeholder in both views.
                    parentImageView.setImageResource(R.drawable.icon_user_default);
                    childImageView.setImageResource(R.drawable.icon_user_default);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley calls onResponse right away with a cached bitmap or with null, and
                    // calls it again once a download completes.
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        parentImageView.setImageBitmap(bitmap);
                        childImageView.setImageBitmap(bitmap);
                    }
                    // Only position 0 is written to disk, and only once the bitmap has come: the
                    // immediate answer of an uncached image has none.
                    if (bitmap != null && getArguments().getInt(IntentKey.FRAG_POST_POSITION.getValue()) == 0) {
                        saveBitmap(bitmap);
                    }
                }
            };
            // The request URL is a fixed base path followed by imageName, so "a.jpg" is fetched as
            // the base path plus "a.jpg".
            imageLoader.get("http://images.example/pictures/" + imageName, imageListener);
        } else Messages.showNoInternetToast(getContext());
    }

    private void loadImage() {
        imageName = getArguments().getString(IntentKey.FRAG_POST_IMAGE.getValue());
        // When online, the server is always used even if a saved copy exists; the disk is read
        // only when offline.
        if (NetworkUtils.isConnected(getContext())) loadImageFromServer();
        else if (imageName != null) {
            // Builds the same path as new File(dir, imageName), using string concatenation.
            File file = new File(StoragePaths.getImagesDir() + "/" + imageName);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // An undecodable file leaves the views unchanged, while a missing file shows the
                // placeholder; an offline call with a null name also leaves the views unchanged.
                if (bitmap != null) {
                    parentImageView.setImageBitmap(bitmap);
                    childImageView.setImageBitmap(bitmap);
                }
            } else {
                parentImageView.setImageResource(R.drawable.icon_user_default);
                childImageView.setImageResource(R.drawable.icon_user_default);
            }
        }
    }

    private void setWallpaper() {
        try {
            // The saved copy is tried first, so an image already on disk is applied without
            // downloading it again.
            File file = new File(StoragePaths.getImagesDir(), imageName);
            if (file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                setAsWallpaper(b);
            } else {
                // When the file is missing, the image is downloaded and applied once its bitmap
                // arrives.
                if (NetworkUtils.isConnected(getContext())) {
                    ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Messages.showErrorToast(getActivity());
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // the immediate answer of an uncached image has no bitmap yet
                            if (response.getBitmap() != null) setAsWallpaper(response.getBitmap());

                        }
                    };
                    imageLoader.get("http://images.example/pictures/" + imageName, imageListener);
                } else Messages.showNoInternetToast(getContext());
            }
        } catch (Exception exception) {
            // Any exception in this path, including one raised while building the file path, is
            // only logged.
            Messages.logDebug(exception.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.frag_image, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 123 is handled; results for other codes are ignored.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadImage();
                else {
                    Messages.showToast(getContext(), getString(R.string.string_message_denied_permission));
                    // Without permission, the host activity is closed rather than showing an empty
                    // image.
                    getActivity().finish();
                }
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        parentImageView = (ImageView) view.findViewById(R.id.id_image_view_parent);
        childImageView = (ImageView) view.findViewById(R.id.id_image_view_child);
        childImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
        // The views and the loader must be set before loadImage runs, since loadImage and its
        // callbacks use both.
        imageLoader = ImageLoaderManager.getInstance().getImageLoader();
        // When the check returns false, nothing loads here, and loading happens only through
        // onRequestPermissionsResult.
        if (PermissionChecker.checkStoragePermission(getContext())) loadImage();
    }

}
