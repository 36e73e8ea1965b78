// Stand-in for a part of the host that Robolectric lacks: the app prepares Loopers on coroutine
// worker threads that never loop (Main.showDialog, QuizLayout.animateSwap), and Robolectric's reset
// after a run waits forever on the Choreographers of such Loopers. A device never resets them;
// forget() drops them from Robolectric's reset list before it runs.
package standin

import android.os.Looper
import android.view.Choreographer
import org.robolectric.shadows.ShadowPausedChoreographer
import org.robolectric.util.ReflectionHelpers

object BackgroundLoopers {
    fun forget() {
        val active = ReflectionHelpers.getStaticField<MutableSet<Choreographer>>(ShadowPausedChoreographer::class.java, "activeChoreographers")
        active.removeIf { ReflectionHelpers.getField<Looper>(it, "mLooper") != Looper.getMainLooper() }
    }
}
