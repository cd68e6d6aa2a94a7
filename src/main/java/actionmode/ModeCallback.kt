package actionmode

import android.view.Menu
import android.view.MenuItem

/** Told of an action mode's life: created, prepared, an item clicked, destroyed. */
interface ModeCallback {
    fun onCreateMode(mode: ModeHandle, menu: Menu): Boolean

    fun onPrepareMode(mode: ModeHandle, menu: Menu): Boolean

    fun onModeItemClicked(mode: ModeHandle, menuItem: MenuItem): Boolean

    fun onDestroyMode(mode: ModeHandle)
}
