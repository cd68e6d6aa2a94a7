/*
 * Clusters map items: it takes camera-idle, marker-click and info-window-click events from the
 * GoogleMap and forwards the clicks to the ClusterContext delegate. When the zoom changes, it
 * starts a fresh PictureLoadTask. That task computes clusters for the zoom in the background under
 * the algorithm holder's lock and passes them to the renderer on the main thread.
 */
package cluster;

import android.content.Context;
import android.os.AsyncTask;

import algo.ClusterAlgorithmBase;
import algo.ClusterAlgorithmDecorator;
import algo.ClusterAlgorithmHolder;
import markers.ClusterCache;
import markers.ClusterContext;
import render.ClusterRenderer;
import render.DefaultClusterRenderer;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.Marker;

public final class ClusterManager implements OnCameraIdleListener, OnMarkerClickListener, OnInfoWindowClickListener {

    public final ClusterContext delegate;
    public final ClusterAlgorithmHolder clusterer;
    public final ClusterCache clusterCache;
    public final ClusterCache clusterItemCache;
    public ClusterRenderer renderer;
    /**
     * The map, whose camera position is read on every idle event and for each refresh.
     */
    public final GoogleMap projection;
    /**
     * The last camera position that triggered clustering; it is null until the first idle event,
     * so that event always reclusters.
     */
    public CameraPosition cameraPosition;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public PictureLoadTask loadTask;
    public OnClusterClickListener clusterClickListener;
    public OnClusterItemClickListener clusterItemClickListener;
    public OnClusterItemInfoWindowClickListener infoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map, ClusterContext delegate) {
        this.projection = map;
        this.delegate = delegate;
        delegate.getClass();
        this.clusterCache = new ClusterCache(delegate);
        this.clusterItemCache = new ClusterCache(delegate);
        this.renderer = new DefaultClusterRenderer(context, map, this);
        // Algorithm chain: the base algorithm, wrapped by a decorator, stored in the holder that
        // PictureLoadTask locks around getClusters.
        ClusterAlgorithmBase base = new ClusterAlgorithmBase();
        ClusterAlgorithmDecorator algorithm = new ClusterAlgorithmDecorator(base);
        ClusterAlgorithmHolder holder = new ClusterAlgorithmHolder(2);
        holder.algorithm = algorithm;
        this.clusterer = holder;
        // Initial task that is never executed, so the first refreshClusters has a task to cancel.
        this.loadTask = new PictureLoadTask(this);
        this.renderer.onAdd();
    }

    // HANDLE MAP LISTENER
    @Override
    public final void onCameraIdle() {
        ClusterRenderer renderer = this.renderer;
        if(renderer instanceof OnCameraIdleListener) {
            ((OnCameraIdleListener)renderer).onCameraIdle();
        }
        projection.getCameraPosition();
        ClusterAlgorithmHolder holder = this.clusterer;
        holder.getClass();
        holder.getClass();

        // only re-cluster when the camera's position value has changed
        if(this.cameraPosition == null || this.cameraPosition.zoom != projection.getCameraPosition().zoom) {
            this.cameraPosition = this.projection.getCameraPosition();
            this.refreshClusters();
        }
    }

    @Override
    public final void onInfoWindowClick(Marker marker) {
        delegate.onInfoWindowClick(marker);
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        return delegate.onMarkerClick(marker);
    }

    public final void refreshClusters() {
        ReentrantReadWriteLock lock = this.lock;
        // The write lock makes cancel, replace and start one step, so two concurrent refreshes
        // cannot leave two tasks both referenced and running.
        lock.writeLock().lock();

        try {
            // Cancelling with interruption stops a stale computation, and a cancelled AsyncTask
            // skips onPostExecute, so results for an older zoom never reach the renderer.
            this.loadTask.cancel(true);
            // A new instance is needed because an AsyncTask can be executed only once.
            this.loadTask = new PictureLoadTask(this);
            // THREAD_POOL_EXECUTOR runs the computation in parallel with other AsyncTasks instead
            // of on the serial default executor.
            this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Float[]{Float.valueOf(projection.getCameraPosition().zoom)});
        } finally {
            lock.writeLock().unlock();

        }
    }
}
