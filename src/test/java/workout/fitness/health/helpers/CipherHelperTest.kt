/*
 * Loads a picture shipped with the app into an ImageView through CipherHelper and checks that a
 * view the reference no longer holds is left alone.
 */
package workout.fitness.health.helpers

import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import workout.fitness.health.AppRule

@RunWith(RobolectricTestRunner::class)
class CipherHelperTest {
    @get:Rule
    val schedulers = AppRule()

    @Test
    fun setsAShippedPictureAndLeavesAViewThatIsGone() {
        val context = RuntimeEnvironment.getApplication()
        val helper = CipherHelper.getInstance(context)
        val view = ImageView(context)
        helper.loadImage(WeakReference(view), "images/squats_male.png", CompositeDisposable())
        assertNotNull(view.drawable)

        val gone = ImageView(context)
        val reference = WeakReference(gone)
        // Clearing the reference makes the view look collected, while the test still holds it so
        // it can check that no drawable was set.
        reference.clear()
        helper.loadImage(reference, "images/squats_male.png", CompositeDisposable())
        assertNull(gone.drawable)
    }
}
