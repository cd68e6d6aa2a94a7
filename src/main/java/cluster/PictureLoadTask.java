/*
 * Runs one of two separate background jobs on AsyncTask, chosen by the constructor used. For a
 * ClusterManager, it computes the cluster set for a zoom level and hands it to the manager's
 * renderer. For a PictureEditActivity, it decodes the image named by the activity's intent, sized
 * to the screen, and then wires the activity's editing views to it. doInBackground builds the
 * result off the main thread, and onPostExecute applies it on the main thread; both switch on the
 * same mode field.
 */
package cluster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import algo.ClusterAlgorithmHolder;
import app.editor.DeferredAction;
import core.EditorRenderer;
import app.media5.EditMode;
import editing.EditorSettings;
import app.featureflag.ListDecoder;
import app.media.util.BitmapDecoder;
import app.media.util.MediaUtils;
import widget.ColorPicker;

import com.umiteam.app.R;
import com.calretro.editor.PictureEditActivity;
import com.calretro.editor.ui.PictureEditView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

public final class PictureLoadTask extends AsyncTask {

    /**
     * 0 means cluster computation with target as the ClusterManager; 1 means image loading with
     * target as a WeakReference to the activity. Both methods treat any non-zero value as the
     * image path.
     */
    public final int mode;
    public final Object target;

    public PictureLoadTask(ClusterManager clusterManager) {
        this.mode = 0;
        this.target = clusterManager;
    }

    public PictureLoadTask(PictureEditActivity activity) {
        this.mode = 1;
        // The weak reference lets the activity be collected while the decode runs, and both stages
        // check get() for null and isFinishing() before touching it.
        this.target = new WeakReference<>(activity);
    }
    @Override
    public final Object doInBackground(Object[] params) {
        switch (this.mode) {
            case 0: {
                // ClusterManager.refreshClusters passes one Float, the camera zoom, so only index
                // 0 is read.
                Float[] paramSet = (Float[]) params;
                ClusterAlgorithmHolder holder = ((ClusterManager) this.target).clusterer;
                // The holder stays locked while the algorithm builds clusters, and the finally
                // block unlocks it even if getClusters throws.
                holder.lock();
                try {
                    Set clusters = holder.algorithm.getClusters(paramSet[0].floatValue());
                    return clusters;
                } finally {
                    holder.unlock();
                }
            }
            default:
                PictureEditActivity activity = (PictureEditActivity)((WeakReference) this.target).get();
                if(activity != null && !activity.isFinishing()) {
                    Intent intent = activity.getIntent();
                    if(intent != null) {
                        // The extra is read as a file path, not a URI string; without it the task
                        // returns null, and onPostExecute then finishes the activity.
                        String editImageUri = intent.getStringExtra("image_uri");
                        if(editImageUri != null) {
                            Uri imageUri = Uri.fromFile(new File(editImageUri));
                            Context context = activity.getApplicationContext();
                            WindowManager viewHeight = (WindowManager)activity.getSystemService("window");
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            // Width, and below it height, stay 0 when the window service or
                            // default display is missing, and are passed to the decoder as they
                            // are.
                            int viewWidth = 0;
                            if(viewHeight != null && viewHeight.getDefaultDisplay() != null) {
                                viewHeight.getDefaultDisplay().getMetrics(displayMetrics);
                                viewWidth = displayMetrics.widthPixels;
                            }

                            viewHeight = (WindowManager)activity.getSystemService("window");
                            displayMetrics = new DisplayMetrics();
                            int viewHeightPixels = 0;
                            if(viewHeight != null && viewHeight.getDefaultDisplay() != null) {
                                viewHeight.getDefaultDisplay().getMetrics(displayMetrics);
                                viewHeightPixels = displayMetrics.heightPixels;
                            }

                            if(imageUri != null) {
                                InputStream bmp1 = null;
                                InputStream fileType = null;
                                InputStream in = null;
                                Bitmap bitmap;

                                // The image is opened three times because each pass reads from the
                                // start: first only the bounds into options, then the EXIF data,
                                // then the full decode using bounds, EXIF and screen size.
                                try {
                                    in = context.getContentResolver().openInputStream(imageUri);
                                    BitmapFactory.Options options = BitmapDecoder.decodeBounds(in);
                                    in.close();
                                    fileType = context.getContentResolver().openInputStream(imageUri);
                                    ExifInterface bmp = new ExifInterface(fileType);
                                    fileType.close();
                                    bmp1 = context.getContentResolver().openInputStream(imageUri);
                                    bitmap = BitmapDecoder.decodeBitmap((InputStream) bmp1, (BitmapFactory.Options) options, bmp, viewWidth, viewHeightPixels);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    // A read failure returns null, which onPostExecute answers by
                                    // finishing the activity.
                                    return null;
                                } finally {
                                    // Every stream variable is handed over here, whether null,
                                    // already closed, or left open by an exception.
                                    ListDecoder.closeQuietly(bmp1, fileType, in);
                                }

                                return bitmap;
                            }
                        }
                    }
                }
                break;
        }
        // Reached when the activity is gone or finishing, the intent is null, or the extra is
        // missing.
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (this.mode) {
            // Receives the set from doInBackground; a task cancelled by refreshClusters never gets
            // here, because AsyncTask calls onCancelled instead.
            case 0:
                ((ClusterManager)this.target).renderer.onClustersChanged(((Set)result));
                break;
            default:
                Bitmap bitmap = (Bitmap)result;
                // The activity is checked again because it may have finished or been collected
                // during the decode.
                PictureEditActivity activity = (PictureEditActivity)((WeakReference) this.target).get();
                if(activity != null && !activity.isFinishing()) {
                    // Null means the decode failed or had no input, so the editor closes.
                    if(bitmap == null) {
                        activity.finish();
                    } else {
                        if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
                            activity.progressDialog.dismiss();
                        }

                        // Views are looked up only once a bitmap exists, so these activity fields
                        // stay unset when loading fails.
                        activity.editView = (PictureEditView) activity.findViewById(R.id.image_canvas);
                        activity.mainSwitcher = (ViewSwitcher) activity.findViewById(R.id.vs_op);
                        activity.toolSwitcher = (ViewSwitcher) activity.findViewById(R.id.vs_op_sub);
                        ColorPicker colorPicker = activity.colorPicker = (ColorPicker) activity.findViewById(R.id.cg_colors);
                        EditorSettings.getInstance().getClass();
                        // The picker starts with the red color checked.
                        colorPicker.setCheckColor(activity.getResources().getColor(R.color.image_color_red));
                        activity.colorPicker.setOnCheckedChangeListener(activity);
                        activity.bottomPanel = activity.findViewById(R.id.layout_op_sub);
                        activity.mosaicButton = (ImageButton) activity.findViewById(R.id.btn_mosaic);
                        activity.textButton = (ImageButton) activity.findViewById(R.id.btn_text);
                        activity.doodleButton = (ImageButton) activity.findViewById(R.id.rb_doodle);
                        activity.clipButton = (ImageButton) activity.findViewById(R.id.btn_clip);
                        activity.editView.setOnPathListener(activity);
                        ((TextView) activity.findViewById(R.id.rotate_tv_cancel)).setText(MediaUtils.getLabelOrDash("image_cancel"));
                        ((TextView) activity.findViewById(R.id.ib_clip_done)).setText(MediaUtils.getLabelOrDash("image_done"));
                        (new Handler(Looper.getMainLooper())).postDelayed(new DeferredAction(activity, 10), 500L);
                        // The raw extra path is stored on the view as given.
                        String imageUri = activity.getIntent().getStringExtra("image_uri");
                        PictureEditView editView = activity.editView;
                        editView.tmpPath = imageUri;
                        EditorRenderer pictureRenderer = editView.renderer;
                        pictureRenderer.getClass();
                        // A recycled bitmap is never given to the renderer, but the views are
                        // still wired and the view is still invalidated.
                        if(!bitmap.isRecycled()) {
                            pictureRenderer.bitmap = bitmap;
                            // The previous secondary bitmap is recycled and cleared before the new
                            // image is set up.
                            if(pictureRenderer.secondaryBitmap != null) {
                                pictureRenderer.secondaryBitmap.recycle();
                            }

                            pictureRenderer.secondaryBitmap = null;
                            pictureRenderer.onImageChanged();
                            // initialized is cleared first, and then resize runs with the existing
                            // frame's width and height for the new bitmap.
                            pictureRenderer.initialized = false;
                            pictureRenderer.resize(pictureRenderer.frame.width(), pictureRenderer.frame.height());
                            // In clip mode, the clip helper is reset to the renderer's image and
                            // clip frames.
                            if(pictureRenderer.mode == EditMode.CLIP) {
                                pictureRenderer.clipHelper.reset(pictureRenderer.imageFrame, pictureRenderer.clipFrame);
                            }
                        }

                        // Redraw happens on both the recycled and non-recycled paths.
                        editView.invalidate();
                    }
                }
                break;
        }

    }


}
